// Stand-in for the analytics engine's time-from-attributes extractors (com.esri.arcgis.st.AttributeTimeExtractor).
package com.esri.arcgis.st

import com.esri.arcgis.st.time.{Interval, Time, TimeFormat}

/**
 * Extractors that read a feature's time from its attributes, as date values or in time formats.
 */
object AttributeTimeExtractor {

  /** The time format token of the server's date fields, for [[io.discovery.TimeMapping]]. */
  val FormatArcGIS: String = "ArcGIS"

  private def instantOrNull(value: Any): time.Instant = value match {
    case d: java.util.Date => time.Instant(d)
    case _ => null
  }

  /** An instant from the date attribute at `fieldOffset`. */
  class InstantFromDate(val fieldOffset: Int) extends AttributeExtractor[Time] {
    override def extractOrNull(feature: Feature): Time = instantOrNull(feature(fieldOffset))
  }

  /** An interval from the date attributes at `startOffset` and `endOffset`; null unless both are set. */
  class IntervalFromDate(val startOffset: Int, val endOffset: Int) extends AttributeExtractor[Time] {
    override def extractOrNull(feature: Feature): Time = {
      val start = instantOrNull(feature(startOffset))
      val end = instantOrNull(feature(endOffset))
      if ((start eq null) || (end eq null)) null else Interval(start, end)
    }
  }

  /** An instant from the attributes at `indexes`, in `format`. */
  class Instant(val format: TimeFormat, val indexes: Array[Int]) extends AttributeExtractor[Time] {
    override def extractOrNull(feature: Feature): Time = format.parseOrNull(feature.attributes, indexes)
  }

  /** An interval from the attributes at `indexes`, in `format`, with no start and end roles. */
  class IntervalFromInstant(val format: TimeFormat, val indexes: Array[Int]) extends AttributeExtractor[Time] {
    override def extractOrNull(feature: Feature): Time =
      throw new UnsupportedOperationException("Intervals from time attributes without start and end roles are not supported")
  }

  /** An interval from the start attributes in `startFormat` to the end attributes in `endFormat`. */
  class IntervalFromStartEnd(val startFormat: TimeFormat,
                             val startIndexes: Array[Int],
                             val endFormat: TimeFormat,
                             val endIndexes: Array[Int]) extends AttributeExtractor[Time] {
    override def extractOrNull(feature: Feature): Time = {
      (startFormat.parseOrNull(feature.attributes, startIndexes), endFormat.parseOrNull(feature.attributes, endIndexes)) match {
        case (start: time.Instant, end: time.Instant) => Interval(start, end)
        case _ => null
      }
    }
  }
}
