// Stand-in for the analytics engine's time units (com.esri.arcgis.st.time.TimeUnit).
package com.esri.arcgis.st.time

import java.time.temporal.ChronoUnit

/** A calendar unit of time; `averageMillis` is its mean length. */
sealed abstract class TimeUnit(val name: String, val chronoUnit: ChronoUnit, val averageMillis: Long) extends Serializable {
  /** `esriTimeUnitsDays` style name. */
  def esriTypeString: String = "esriTimeUnits" + name

  override def toString: String = name
}

/** The time units, from the largest to the smallest. */
object TimeUnit {
  case object Years extends TimeUnit("Years", ChronoUnit.YEARS, 31556952000L)
  case object Months extends TimeUnit("Months", ChronoUnit.MONTHS, 2629746000L)
  case object Weeks extends TimeUnit("Weeks", ChronoUnit.WEEKS, 604800000L)
  case object Days extends TimeUnit("Days", ChronoUnit.DAYS, 86400000L)
  case object Hours extends TimeUnit("Hours", ChronoUnit.HOURS, 3600000L)
  case object Minutes extends TimeUnit("Minutes", ChronoUnit.MINUTES, 60000L)
  case object Seconds extends TimeUnit("Seconds", ChronoUnit.SECONDS, 1000L)
  case object Milliseconds extends TimeUnit("Milliseconds", ChronoUnit.MILLIS, 1L)

  /** Largest first. */
  val values: Seq[TimeUnit] = Seq(Years, Months, Weeks, Days, Hours, Minutes, Seconds, Milliseconds)

  /** Unit by name, case-insensitive, singular or plural (`"Days"`, `"day"`, `"seconds"`). */
  def fromName(name: String): Option[TimeUnit] = {
    val n = Option(name).getOrElse("").trim.toLowerCase
    values.find(u => u.name.toLowerCase == n || u.name.toLowerCase.stripSuffix("s") == n)
  }

  /** The unit's name for `scalar` of it: singular for one, plural otherwise (`"Day"`, `"Days"`). */
  def formatNameForScalar(unit: TimeUnit, scalar: Long): String =
    if (scalar == 1L) unit.name.stripSuffix("s") else unit.name
}
