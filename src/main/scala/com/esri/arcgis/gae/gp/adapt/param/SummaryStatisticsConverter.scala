/*
 * Carries a list of summary statistics through a plain GP string parameter with no domain,
 * serializing it to JSON on write and parsing that JSON back on read.
 */
package com.esri.arcgis.gae.gp.adapt.param

import com.esri.arcgis.gae.gp.fn.Domain
import com.esri.arcgis.geoprocessing.{GPString, GPStringType}
import com.esri.arcgis.st.stats.SummaryStatistic

class SummaryStatisticsConverter extends SimpleGPValueConverter[Seq[SummaryStatistic], GPString] {
  def createGPType(domains: Seq[Domain[Seq[SummaryStatistic]]]) = (new GPStringType, new GPString, None)
  def writeGPValue(gpValue: GPString, value: Seq[SummaryStatistic]): Unit = gpValue.setValue(SummaryStatistic.toJson(value))
  def readGPValue(gpValue: GPString) = SummaryStatistic.fromJson(gpValue.getValue)
}
