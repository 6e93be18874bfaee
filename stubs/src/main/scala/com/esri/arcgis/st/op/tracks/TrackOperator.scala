// Stand-in for the analytics engine's per-track operator interface (com.esri.arcgis.st.op.tracks).
package com.esri.arcgis.st.op.tracks

import com.esri.arcgis.st.{Feature, FeatureSchema}

/**
  * An operator run once per track: a runner groups features by the track fields, orders each group
  * by time, splits it with the split methods, and passes each track to `executeTrack`.
  */
trait TrackOperator extends Serializable {

  /** The schema of the features `executeTrack` returns. */
  def outputSchema: FeatureSchema

  def executeTrack(track: Seq[Feature]): TraversableOnce[Feature]
}
