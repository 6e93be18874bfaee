// Stand-in for the analytics engine's temporal relation vocabulary (com.esri.arcgis.gae.relate.time).
package com.esri.arcgis.gae.relate

import com.esri.arcgis.st.spark.join.TemporalRelationship
import com.esri.arcgis.st.time.{Duration, Instant, Interval, Time}

/**
 * The temporal relations of a join (Allen's relations, and nearness), read as "the target time
 * <relation> the join time". An instant is an interval whose start and end are the same; a null or
 * empty time relates to nothing.
 */
object time {

  /** The start and end, in epoch milliseconds, of a time; None for null, empty or unknown times. */
  private def span(t: Time): Option[(Long, Long)] = t match {
    case i: Instant => Some((i.milliseconds, i.milliseconds))
    case i: Interval if !i.isEmpty => Some((i.start.milliseconds, i.end.milliseconds))
    case _ => None
  }

  private def relation(relationName: String)(holds: (Long, Long, Long, Long) => Boolean): TemporalRelationship =
    new TemporalRelationship {
      def test(target: Time, join: Time): Boolean = (span(target), span(join)) match {
        case (Some((s1, e1)), Some((s2, e2))) => holds(s1, e1, s2, e2)
        case _ => false
      }
      override def toString: String = relationName
    }

  val equals: TemporalRelationship = relation("equals")((s1, e1, s2, e2) => s1 == s2 && e1 == e2)
  val intersects: TemporalRelationship = relation("intersects")((s1, e1, s2, e2) => s1 <= e2 && s2 <= e1)
  val during: TemporalRelationship = relation("during")((s1, e1, s2, e2) => s2 < s1 && e1 < e2)
  val contains: TemporalRelationship = relation("contains")((s1, e1, s2, e2) => s1 < s2 && e2 < e1)
  val finishes: TemporalRelationship = relation("finishes")((s1, e1, s2, e2) => e1 == e2 && s2 < s1)
  val finishedBy: TemporalRelationship = relation("finishedBy")((s1, e1, s2, e2) => e1 == e2 && s1 < s2)
  val meets: TemporalRelationship = relation("meets")((s1, e1, s2, e2) => e1 == s2)
  val metBy: TemporalRelationship = relation("metBy")((s1, e1, s2, e2) => s1 == e2)
  val overlaps: TemporalRelationship = relation("overlaps")((s1, e1, s2, e2) => s1 < s2 && s2 < e1 && e1 < e2)
  val overlappedBy: TemporalRelationship = relation("overlappedBy")((s1, e1, s2, e2) => s2 < s1 && s1 < e2 && e2 < e1)
  val starts: TemporalRelationship = relation("starts")((s1, e1, s2, e2) => s1 == s2 && e1 < e2)
  val startedBy: TemporalRelationship = relation("startedBy")((s1, e1, s2, e2) => s1 == s2 && e2 < e1)

  /** The times are at most `duration` apart (or intersect). */
  def near(duration: Duration): TemporalRelationship = relation(s"near($duration)") { (s1, e1, s2, e2) =>
    (s1 <= e2 && s2 <= e1) || (e2 < s1 && s1 - duration.getOffsetMillis(e2) <= e2) || (e1 < s2 && s2 - duration.getOffsetMillis(e1) <= e1)
  }

  /** The target time ends at most `duration` before the join time starts. */
  def nearBefore(duration: Duration): TemporalRelationship = relation(s"nearBefore($duration)") { (s1, e1, s2, e2) =>
    e1 <= s2 && s2 - duration.getOffsetMillis(e1) <= e1
  }

  /** The target time starts at most `duration` after the join time ends. */
  def nearAfter(duration: Duration): TemporalRelationship = relation(s"nearAfter($duration)") { (s1, e1, s2, e2) =>
    e2 <= s1 && s1 - duration.getOffsetMillis(e2) <= e2
  }
}
