/*
 * Bridges a SpatialReference and one GPCoordinateSystem parameter with no domain. Reading converts
 * the parameter's reference with AOTypeConvert.toJava, and writing converts back with toArcObjects
 * before setting it. Blank values never reach readGPValue, because SimpleGPValueConverter.read
 * returns None first.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.gp.util.AOTypeConvert
import com.esri.arcgis.geoprocessing.{GPCoordinateSystem, GPCoordinateSystemType}
import com.esri.arcgis.st.geometry.SpatialReference

class SpatialReferenceConverter extends SimpleGPValueConverter[SpatialReference, GPCoordinateSystem] {
  def createGPType(domains: Seq[Domain[SpatialReference]]): (GPCoordinateSystemType, GPCoordinateSystem, None.type) = {
    (new GPCoordinateSystemType, new GPCoordinateSystem, None)
  }
  def readGPValue(gpValue: GPCoordinateSystem): SpatialReference = {
    AOTypeConvert.toJava(gpValue.getSpatialReference)
  }
  def writeGPValue(gpValue: GPCoordinateSystem, value: SpatialReference): Unit = {
    gpValue.setSpatialReferenceByRef(AOTypeConvert.toArcObjects(value))
  }
}
