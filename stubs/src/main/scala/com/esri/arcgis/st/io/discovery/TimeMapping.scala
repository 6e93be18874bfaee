// Stand-in for the analytics engine's time field mapping (com.esri.arcgis.st.io.discovery).
package com.esri.arcgis.st.io.discovery

import com.esri.arcgis.st.time.TimeType

/**
 * Which fields give a feature's time, each with its time format (e.g.
 * `AttributeTimeExtractor.FormatArcGIS`).
 */
sealed trait TimeMapping extends Serializable {
  def timeType: TimeType
}

object TimeMapping {

  /** An instant read from the fields of `fields`. */
  case class InstantMapping(fields: Map[String, String]) extends TimeMapping {
    override def timeType: TimeType = TimeType.Instant
  }

  /** An interval from the `start` fields to the `end` fields. */
  case class IntervalMapping(start: Map[String, String], end: Map[String, String]) extends TimeMapping {
    override def timeType: TimeType = TimeType.Interval
  }

  def instant(fields: Map[String, String]): TimeMapping = InstantMapping(fields)

  def interval(start: Map[String, String], end: Map[String, String]): TimeMapping = IntervalMapping(start, end)
}
