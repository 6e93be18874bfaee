// Stand-in for the analytics engine's duration (com.esri.arcgis.st.time.Duration), over java.time.
package com.esri.arcgis.st.time

import java.time.{ZoneOffset, Instant => JInstant}

/** `scalar` calendar units of time. */
case class Duration(scalar: Long, unit: TimeUnit) {

  def isZero: Boolean = scalar == 0L

  /** Length in milliseconds with average month and year lengths. */
  def getAverageMilliseconds: Long = scalar * unit.averageMillis

  /** Length in milliseconds of this duration starting at `fromEpochMillis` (UTC calendar). */
  def getOffsetMillis(fromEpochMillis: Long): Long = {
    val start = JInstant.ofEpochMilli(fromEpochMillis).atZone(ZoneOffset.UTC)
    start.plus(scalar, unit.chronoUnit).toInstant.toEpochMilli - fromEpochMillis
  }

  /** How many whole durations fit between the two instants (UTC calendar). */
  def durationsBetween(startMillis: Long, endMillis: Long): Long = {
    if (scalar == 0L) throw new ArithmeticException("zero duration")
    val start = JInstant.ofEpochMilli(startMillis).atZone(ZoneOffset.UTC)
    val end = JInstant.ofEpochMilli(endMillis).atZone(ZoneOffset.UTC)
    unit.chronoUnit.between(start, end) / scalar
  }

  /** `3 Days` style text. */
  def prettyPrint: String = s"$scalar ${TimeUnit.formatNameForScalar(unit, scalar)}"

  override def toString: String = prettyPrint
}

/** Duration factories. */
object Duration {
  /** `Duration(5, "Days")`; the unit name is case-insensitive, singular or plural. */
  def apply(scalar: Long, unitName: String): Duration =
    Duration(scalar, TimeUnit.fromName(unitName).getOrElse(
      throw new IllegalArgumentException(s"Invalid time unit '$unitName'")))

  def seconds(n: Long): Duration = Duration(n, TimeUnit.Seconds)
  def hours(n: Long): Duration = Duration(n, TimeUnit.Hours)
  def weeks(n: Long): Duration = Duration(n, TimeUnit.Weeks)
}
