/*
 * Maps a Scala Int to one GPLong parameter with no domain, setting it on write and reading it with
 * IGPLong_getValue.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.geoprocessing.{GPLong, GPLongType}

class IntConverter extends SimpleGPValueConverter[Int, GPLong] {
  def createGPType(domains: Seq[Domain[Int]]): (GPLongType, GPLong, None.type) = {
    (new GPLongType, new GPLong, None)
  }
  def writeGPValue(gpValue: GPLong, value: Int): Unit = gpValue.setValue(value)
  def readGPValue(gpValue: GPLong): Int = gpValue.IGPLong_getValue
}
