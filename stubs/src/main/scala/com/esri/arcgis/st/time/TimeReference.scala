// Stand-in for the analytics engine's time reference (com.esri.arcgis.st.time.TimeReference), over java.time.
package com.esri.arcgis.st.time

import java.time.{ZoneId, Instant => JInstant}

/** The time zone in which time values are read. */
case class TimeReference(timeZone: String) {
  @transient lazy val zoneId: ZoneId = ZoneId.of(timeZone, ZoneId.SHORT_IDS)

  /** Offset from UTC of this zone at the given instant, in milliseconds. */
  def offsetMillis(epochMillis: Long): Long =
    zoneId.getRules.getOffset(JInstant.ofEpochMilli(epochMillis)).getTotalSeconds * 1000L
}

/** Time reference factories. */
object TimeReference {
  /** The local time zone of this machine. */
  def apply(): TimeReference = TimeReference(ZoneId.systemDefault().getId)

  def UTC(): TimeReference = TimeReference("UTC")
}
