/*
 * Converts between Scala Int values and GP long values, declaring a GPLongType parameter that
 * ignores any given domains.
 */
package com.esri.arcgis.gae.gp.adapt.param

import com.esri.arcgis.gae.gp.fn.Domain
import com.esri.arcgis.geoprocessing.{GPLong, GPLongType}

class IntConverter extends SimpleGPValueConverter[Int,GPLong] {

  def createGPType(domains: Seq[Domain[Int]]) = (new GPLongType, new GPLong, None)

  def writeGPValue(gpValue: GPLong, value: Int) = gpValue.setValue(value)

  def readGPValue(gpValue: GPLong) = gpValue.IGPLong_getValue
}
