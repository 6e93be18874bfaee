// Stand-in for the analytics engine's track reconstruction operator (com.esri.arcgis.st.op.tracks).
package com.esri.arcgis.st.op.tracks

import com.esri.arcgis.st.op.buffer.GeometricBufferer
import com.esri.arcgis.st.op.tracks.build.BufferConvexHullBuildMethod
import com.esri.arcgis.st.stats.{StatisticsSummarizer, SummaryStatistic}
import com.esri.arcgis.st.time.{Interval, TimeType}
import com.esri.arcgis.st.{Feature, FeatureSchema, GeometryInfo, TimeInfo}
import com.esri.core.{geometry => core}

/**
 * Turns each track into one feature: a line through its features (or, with `buildMethod`, the convex
 * hull of their buffers), the interval from first to last time, the track fields and `statistics` of
 * its features (the tool puts the count first). Features without geometry add no vertex.
 */
class OperatorReconstructTracks(val inputSchema: FeatureSchema,
                                val trackFields: Seq[String],
                                val statistics: Seq[SummaryStatistic],
                                val buildMethod: Option[BufferConvexHullBuildMethod]) extends TrackOperator {

  private val trackIndexes = trackFields.map(inputSchema.attributeIndex)

  private val summarizer = new StatisticsSummarizer(inputSchema, statistics, trackIndexes.map(inputSchema.attributes(_).name))

  private val bufferer = buildMethod.map(m => GeometricBufferer(m.bufferBy, inputSchema, m.geodesic, appendBufferDistance = false))

  override val outputSchema: FeatureSchema = FeatureSchema(
    trackIndexes.map(inputSchema.attributes(_)) ++ summarizer.attributes,
    Some(GeometryInfo(if (bufferer.isDefined) core.Geometry.Type.Polygon else core.Geometry.Type.Polyline, inputSchema.sref)),
    Some(TimeInfo(TimeType.Interval, inputSchema.time.flatMap(_.timeReference))))

  override def executeTrack(track: Seq[Feature]): TraversableOnce[Feature] = {
    val geometry: core.Geometry = bufferer match {
      case Some(b) =>
        val buffers = track.flatMap(b.buffer)
        if (buffers.isEmpty) new core.Polygon()
        else core.OperatorConvexHull.local().execute(
          core.OperatorUnion.local().execute(new core.SimpleGeometryCursor(buffers.toArray), inputSchema.sref.orNull, null).next(), null)
      case None =>
        val line = new core.Polyline()
        track.map(_.geometry).filter(g => (g ne null) && !g.isEmpty).zipWithIndex.foreach { case (g, i) =>
          val env = new core.Envelope2D()
          g.queryEnvelope2D(env)
          val p = g match { case p: core.Point => p; case _ => new core.Point(env.getCenterX, env.getCenterY) }
          if (i == 0) line.startPath(p) else line.lineTo(p)
        }
        line
    }
    val timed = track.filter(f => Tracks.start(f.time) != Long.MaxValue)
    val time = if (timed.isEmpty) null
      else new Interval(timed.map(f => Tracks.start(f.time)).min, timed.map(f => Tracks.end(f.time)).max)
    val accumulators = track.foldLeft(summarizer.zero())(summarizer.add)
    Iterator(Feature(trackIndexes.map(track.head(_)).toArray ++ summarizer.values(accumulators), geometry, time))
  }
}
