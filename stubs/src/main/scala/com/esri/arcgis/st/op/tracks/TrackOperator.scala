// Stand-in for the analytics engine's per-track operator interface (com.esri.arcgis.st.op.tracks).
package com.esri.arcgis.st.op.tracks

import com.esri.arcgis.st.geometry.SpatialReference
import com.esri.arcgis.st.op.tracks.split.SplitMethod
import com.esri.arcgis.st.time.{Instant, Interval, Time}
import com.esri.arcgis.st.{Feature, FeatureSchema}
import org.apache.spark.rdd.RDD

/**
 * An operator run once per track: a runner groups features by the track fields, orders each group
 * by time, splits it with the split methods, and passes each track to `executeTrack`.
 */
trait TrackOperator extends Serializable {

  /** The schema of the features `executeTrack` returns. */
  def outputSchema: FeatureSchema

  def executeTrack(track: Seq[Feature]): TraversableOnce[Feature]
}

/** Grouping of features into time-ordered tracks. */
private[arcgis] object Tracks {

  /** Start of a time in milliseconds (an instant's own); Long.MaxValue for none. */
  def start(t: Time): Long = t match {
    case i: Instant => i.milliseconds
    case i: Interval if !i.isEmpty => i.start.milliseconds
    case _ => Long.MaxValue
  }

  /** End of a time in milliseconds; Long.MaxValue for none. */
  def end(t: Time): Long = t match {
    case i: Interval if !i.isEmpty => i.end.milliseconds
    case other => start(other)
  }

  /**
   * The features of each track (same values of `trackFields`), in time order, cut in two between
   * consecutive features wherever one of `splitMethods` says so.
   */
  def group(features: RDD[Feature], schema: FeatureSchema, trackFields: Seq[String],
            splitMethods: Iterable[SplitMethod]): RDD[IndexedSeq[Feature]] = {
    val indexes = trackFields.map(schema.attributeIndex)
    val splits = splitMethods.toVector
    val sref: Option[SpatialReference] = schema.sref
    features.map(f => (indexes.map(f(_)), f)).groupByKey().flatMap { case (_, members) =>
      val ordered = members.toIndexedSeq.sortBy(f => start(f.time))
      val cuts = ordered.indices.drop(1).filter(i => splits.exists(_.splits(ordered(i - 1), ordered(i), sref)))
      (0 +: cuts).zip(cuts :+ ordered.size).map { case (from, until) => ordered.slice(from, until) }
    }
  }
}
