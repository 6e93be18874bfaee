// Stand-in for the analytics engine's time values (com.esri.arcgis.st.time: Time, Instant, Interval, MutableInterval).
package com.esri.arcgis.st.time

import java.time.{Instant => JInstant}

/** A feature's time: an instant or an interval. */
abstract class Time extends Serializable {
  def isEmpty: Boolean
  def timeType: TimeType
}

/** Time helpers. */
object Time {
  def isNullOrEmpty(t: Time): Boolean = (t eq null) || t.isEmpty
}

/** A point in time, in milliseconds since the epoch. */
class Instant(val milliseconds: Long) extends Time {
  def isEmpty: Boolean = false
  def timeType: TimeType = TimeType.Instant

  /** The same wall-clock reading read in `from` and expressed in `to`. */
  def getProjected(from: TimeReference, to: TimeReference): Instant = {
    val utc = milliseconds - from.offsetMillis(milliseconds)
    new Instant(utc + to.offsetMillis(utc))
  }

  def toJavaDate: java.util.Date = new java.util.Date(milliseconds)

  /** ISO-8601 text in UTC. */
  def toFormattedString: String = JInstant.ofEpochMilli(milliseconds).toString

  override def equals(other: Any): Boolean = other match {
    case i: Instant => i.getClass == getClass && i.milliseconds == milliseconds
    case _ => false
  }
  override def hashCode: Int = milliseconds.hashCode
  override def toString: String = toFormattedString
}

/** Instant factories. */
object Instant {
  def apply(milliseconds: Long): Instant = new Instant(milliseconds)
  def apply(date: java.util.Date): Instant = new Instant(date.getTime)
}

/** A span of time from `start` to `end`; empty when start is after end. */
class Interval(protected var startMillis: Long, protected var endMillis: Long) extends Time {
  def start: Instant = Instant(startMillis)
  def end: Instant = Instant(endMillis)
  def isEmpty: Boolean = startMillis > endMillis
  def timeType: TimeType = TimeType.Interval

  override def equals(other: Any): Boolean = other match {
    case i: Interval => (i.isEmpty && isEmpty) || (i.startMillis == startMillis && i.endMillis == endMillis)
    case _ => false
  }
  override def hashCode: Int = (startMillis, endMillis).hashCode
  override def toString: String = if (isEmpty) "Interval(empty)" else s"Interval($start, $end)"
}

/** Interval factories. */
object Interval {
  def apply(start: Instant, end: Instant): Interval = new Interval(start.milliseconds, end.milliseconds)
}

/** An interval that grows to cover every time merged into it; starts empty. */
class MutableInterval extends Interval(Long.MaxValue, Long.MinValue) {

  def merge(t: Time): MutableInterval = {
    t match {
      case null =>
      case i: Interval => if (!i.isEmpty) { extend(i.start.milliseconds); extend(i.end.milliseconds) }
      case i: Instant => extend(i.milliseconds)
      case _ =>
    }
    this
  }

  def merge(other: MutableInterval): MutableInterval = merge(other: Time)

  private def extend(ms: Long): Unit = {
    startMillis = math.min(startMillis, ms)
    endMillis = math.max(endMillis, ms)
  }
}

/** MutableInterval factory. */
object MutableInterval {
  def apply(): MutableInterval = new MutableInterval
}
