/*
 * Maps a Scala Boolean onto a GPBoolean, reading it through isValue and writing it through
 * setValue.
 */
package com.esri.arcgis.gae.gp.adapt.param

import com.esri.arcgis.gae.gp.fn.Domain
import com.esri.arcgis.geoprocessing.{GPBoolean, GPBooleanType}

/**
  * Converts Boolean to/from GPBoolean.
  *
  */
class BooleanConverter extends SimpleGPValueConverter[Boolean, GPBoolean] {

  /**
   * Domains are ignored, and the third element is None, so no GP domain is attached.
   */
  def createGPType(domains: Seq[Domain[Boolean]]) = {
    (new GPBooleanType, new GPBoolean, None)
  }

  def writeGPValue(gpValue: GPBoolean, value: Boolean): Unit = gpValue.setValue(value)

  def readGPValue(gpValue: GPBoolean): Boolean = gpValue.isValue

}
