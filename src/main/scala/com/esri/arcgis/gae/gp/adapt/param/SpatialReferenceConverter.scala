/*
 * Maps a coordinate system parameter to a SpatialReference and back, converting between the
 * ArcObjects and Java spatial reference types through AOTypeConvert.
 */
package com.esri.arcgis.gae.gp.adapt.param

import com.esri.arcgis.gae.gp.fn.Domain
import com.esri.arcgis.gae.gp.util.AOTypeConvert
import com.esri.arcgis.geoprocessing.{GPCoordinateSystem, GPCoordinateSystemType}
import com.esri.arcgis.st.geometry.SpatialReference

class SpatialReferenceConverter extends SimpleGPValueConverter[SpatialReference, GPCoordinateSystem] {
  /**
   * The third element of the tuple is the domain; None attaches no domain to the parameter.
   */
  def createGPType(domains: Seq[Domain[SpatialReference]]) = (new GPCoordinateSystemType, new GPCoordinateSystem, None)

  def readGPValue(gpValue: GPCoordinateSystem): SpatialReference =
    AOTypeConvert.toJava(gpValue.getSpatialReference)

  def writeGPValue(gpValue: GPCoordinateSystem, value: SpatialReference): Unit =
    gpValue.setSpatialReferenceByRef(AOTypeConvert.toArcObjects(value))
}
