/*
 * Maps a Scala Double to and from a GPDouble parameter, declaring a GPDoubleType with a fresh
 * GPDouble and no domain, so any domains passed in are ignored.
 */
package com.esri.arcgis.gae.gp.adapt.param

import com.esri.arcgis.gae.gp.fn.Domain
import com.esri.arcgis.geoprocessing.{GPDouble, GPDoubleType}

/** Provides conversion between Double values and GPDouble. */
class DoubleConverter
  extends SimpleGPValueConverter[Double, GPDouble] {

  def createGPType(domains: Seq[Domain[Double]]) =
    (new GPDoubleType, new GPDouble, None)

  def writeGPValue(gpValue: GPDouble, value: Double): Unit =
    gpValue.setValue(value)

  def readGPValue(gpValue: GPDouble): Double =
    gpValue.IGPDouble_getValue
}
