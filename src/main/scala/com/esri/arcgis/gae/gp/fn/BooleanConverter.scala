/*
 * Maps a Scala Boolean to one GPBoolean parameter with no domain: writing sets the flag, and
 * reading returns isValue through the shared SimpleGPValueConverter read path.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.geoprocessing.{GPBoolean, GPBooleanType}

class BooleanConverter extends SimpleGPValueConverter[Boolean, GPBoolean] {
  def createGPType(domains: Seq[Domain[Boolean]]): (GPBooleanType, GPBoolean, None.type) = {
    (new GPBooleanType, new GPBoolean, None)
  }
  def writeGPValue(gpValue: GPBoolean, value: Boolean): Unit = gpValue.setValue(value)
  def readGPValue(gpValue: GPBoolean): Boolean = gpValue.isValue
}
