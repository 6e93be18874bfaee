/*
 * Maps between an Instant and a GPDate. Reading projects the stored date from UTC into
 * TimeReference(), and writing projects back to UTC, so the two directions mirror each other.
 */
package com.esri.arcgis.gae.gp.adapt.param

import java.util.Date

import com.esri.arcgis.gae.gp.fn.Domain
import com.esri.arcgis.geoprocessing.{GPDate, GPDateType}
import com.esri.arcgis.st.time.{Instant, TimeReference}

/**
 * Converts between a Instant and a GPDate.
 */
class InstantConverter extends SimpleGPValueConverter[Instant, GPDate] {

  def createGPType(domains: Seq[Domain[Instant]]) = (new GPDateType, new GPDate, None)

  /**
   * Any value that is not a java.util.Date is rejected. Through read, that rejection surfaces as
   * InvalidGPValue.
   */
  def readGPValue(gpValue: GPDate): Instant = gpValue.IGPDate_getValue match {
    case date: Date => Instant(date).getProjected(TimeReference.UTC, TimeReference())
    case _ => throw new IllegalArgumentException("Unexpected GPDate value")
  }

  def writeGPValue(gpValue: GPDate, value: Instant): Unit = {
    gpValue.setValue(value.getProjected(TimeReference(), TimeReference.UTC).toJavaDate)
  }

}
