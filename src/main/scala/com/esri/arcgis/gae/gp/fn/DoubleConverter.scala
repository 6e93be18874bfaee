/*
 * Maps a Scala Double to one GPDouble parameter with no domain, setting it on write and reading it
 * back with IGPDouble_getValue.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.geoprocessing.{GPDouble, GPDoubleType}

class DoubleConverter extends SimpleGPValueConverter[Double, GPDouble] {
  def createGPType(domains: Seq[Domain[Double]]): (GPDoubleType, GPDouble, None.type) = {
    (new GPDoubleType, new GPDouble, None)
  }
  def writeGPValue(gpValue: GPDouble, value: Double): Unit = gpValue.setValue(value)
  def readGPValue(gpValue: GPDouble): Double = gpValue.IGPDouble_getValue
}
