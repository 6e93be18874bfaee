// Stand-in for the analytics engine's time format (com.esri.arcgis.st.time.TimeFormat): instants from row cells.
package com.esri.arcgis.st.time

import java.text.{ParsePosition, SimpleDateFormat}
import java.util.TimeZone

import scala.util.control.NonFatal

/**
 * How an instant is read from some cells of a row: per cell, the date patterns it may have
 * (`yyyy-MM-dd`, `HH:mm:ss` ...); several cells are joined with a space, read in `reference`.
 * Numbers are epoch milliseconds and dates are taken as they are.
 */
class TimeFormat(val fieldPatterns: Seq[Seq[String]], val reference: TimeReference) extends Serializable {

  /** The instant in the cells at `indexes` (one per field), or null when they do not parse. */
  def parseOrNull(row: Array[Any], indexes: Array[Int]): Instant =
    try parse(indexes.toSeq.map(row(_))) catch { case NonFatal(_) => null }

  private def parse(values: Seq[Any]): Instant = values match {
    case Seq(null) => null
    case Seq(n: java.lang.Number) => Instant(n.longValue)
    case Seq(d: java.util.Date) => Instant(d)
    case _ if values.contains(null) => null
    case _ =>
      val text = values.map(_.toString.trim).mkString(" ")
      val combinations = fieldPatterns.foldLeft(Seq("")) { (acc, ps) =>
        for (a <- acc; p <- ps) yield if (a.isEmpty) p else a + " " + p
      }
      combinations.iterator.map(p => TimeFormat.parsePattern(p, text, reference)).find(_ != null).orNull
  }
}

/** TimeFormat factories and pattern helpers. */
object TimeFormat {
  /** One cell with any of `patterns`, in UTC. */
  def apply(patterns: Seq[String]): TimeFormat = new TimeFormat(Seq(patterns), TimeReference.UTC())

  /** Per cell, its patterns, read in `reference`. */
  def apply(patterns: Array[Array[String]], reference: TimeReference): TimeFormat =
    new TimeFormat(patterns.toSeq.map(_.toSeq), Option(reference).getOrElse(TimeReference.UTC()))

  /** The distinct date units (pattern letters outside quotes) of a pattern, e.g. y, M, d for `yyyy-MM-dd`. */
  def getPatternUnits(pattern: String): Seq[Char] = {
    var quoted = false
    val units = Seq.newBuilder[Char]
    pattern.foreach { c =>
      if (c == '\'') quoted = !quoted
      else if (!quoted && c.isLetter) units += c
    }
    units.result().distinct
  }

  private def parsePattern(pattern: String, text: String, reference: TimeReference): Instant = {
    val format = new SimpleDateFormat(pattern)
    format.setLenient(false)
    format.setTimeZone(TimeZone.getTimeZone(reference.zoneId))
    val position = new ParsePosition(0)
    val date = format.parse(text, position)
    if (date == null || position.getIndex != text.length) null else Instant(date)
  }
}
