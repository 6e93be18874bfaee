// Stand-in for the analytics engine's time type (com.esri.arcgis.st.time.TimeType).
package com.esri.arcgis.st.time

/** Kind of time a feature carries: an instant or an interval. */
sealed abstract class TimeType(override val toString: String) extends Serializable

/** The time types. */
object TimeType {
  case object Instant extends TimeType("Instant")
  case object Interval extends TimeType("Interval")

  val values: Seq[TimeType] = Seq(Instant, Interval)
}
