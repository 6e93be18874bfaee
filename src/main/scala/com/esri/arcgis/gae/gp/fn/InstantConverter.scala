/*
 * Converts between Instant and a geoprocessing GPDate, treating the stored Java Date as UTC: reads
 * project it from UTC into the default time reference, and writes project it back to UTC.
 */
package com.esri.arcgis.gae.gp.fn

import java.util.Date

import com.esri.arcgis.geoprocessing.{GPDate, GPDateType}
import com.esri.arcgis.st.time.{Instant, TimeReference}

class InstantConverter extends SimpleGPValueConverter[Instant, GPDate] {
  def createGPType(domains: Seq[Domain[Instant]]): (GPDateType, GPDate, None.type) = {
    (new GPDateType, new GPDate, None)
  }
  /**
   * GP dates are UTC. Read and write project in opposite directions and must stay mirrored.
   */
  def readGPValue(gpValue: GPDate): Instant = {
    gpValue.IGPDate_getValue match {
      case date: Date => Instant(date).getProjected(TimeReference.UTC(), TimeReference())
      // Any value that is not a Date, including null, falls to this case and is rejected rather
      // than read as missing.
      case _ => throw new IllegalArgumentException("Unexpected GPDate value")
    }
  }
  def writeGPValue(gpValue: GPDate, value: Instant): Unit = gpValue.setValue(value.getProjected(TimeReference(), TimeReference.UTC()).toJavaDate)
}
