/*
 * Stores a sequence of SummaryStatistic in one GPString parameter as JSON, written with
 * SummaryStatistic.toJson and read back with fromJson. A fromJson failure surfaces through read as
 * InvalidGPValue.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.geoprocessing.{GPString, GPStringType}
import com.esri.arcgis.st.stats.SummaryStatistic

class SummaryStatisticsConverter extends SimpleGPValueConverter[Seq[SummaryStatistic], GPString] {
  def createGPType(domains: Seq[Domain[Seq[SummaryStatistic]]]): (GPStringType, GPString, None.type) = {
    (new GPStringType, new GPString, None)
  }
  def writeGPValue(gpValue: GPString, value: Seq[SummaryStatistic]): Unit = {
    gpValue.setValue(SummaryStatistic.toJson(value))
  }
  def readGPValue(gpValue: GPString): Seq[SummaryStatistic] = {
    SummaryStatistic.fromJson(gpValue.getValue)
  }
}
