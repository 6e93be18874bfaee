// Stand-in for the analytics engine's track reconstruction operator (com.esri.arcgis.st.op.tracks).
package com.esri.arcgis.st.op.tracks

import com.esri.arcgis.st.op.tracks.build.BufferConvexHullBuildMethod
import com.esri.arcgis.st.stats.SummaryStatistic
import com.esri.arcgis.st.{Feature, FeatureSchema}

/**
  * Turns each track into one feature: a line through its features (or, with `buildMethod`, the hull
  * of their buffers), the interval from first to last time, the track fields and `statistics` of
  * its features.
  */
class OperatorReconstructTracks(val inputSchema: FeatureSchema,
                                val trackFields: Seq[String],
                                val statistics: Seq[SummaryStatistic],
                                val buildMethod: Option[BufferConvexHullBuildMethod]) extends TrackOperator {

  override def outputSchema: FeatureSchema =
    throw new UnsupportedOperationException("not done yet: OperatorReconstructTracks schema")

  override def executeTrack(track: Seq[Feature]): TraversableOnce[Feature] =
    throw new UnsupportedOperationException("not done yet: OperatorReconstructTracks")
}
