// Stand-in for the analytics engine's track split methods (com.esri.arcgis.st.op.tracks.split).
package com.esri.arcgis.st.op.tracks.split

import com.esri.arcgis.st.Feature
import com.esri.arcgis.st.geometry.Distance
import com.esri.arcgis.st.time.Duration

/**
  * Decides where a time-ordered track is cut in two: between `previous` and `next` when `splits`.
  */
trait SplitMethod extends Serializable {
  def splits(previous: Feature, next: Feature): Boolean
}

/** Splits where consecutive features are farther apart than `distance` (geodesic or planar). */
case class DistanceSplitMethod(distance: Distance, geodesic: Boolean) extends SplitMethod {
  override def splits(previous: Feature, next: Feature): Boolean =
    throw new UnsupportedOperationException("not done yet: DistanceSplitMethod")
}

/** Splits where the time between consecutive features is longer than `duration`. */
case class DurationSplitMethod(duration: Duration) extends SplitMethod {
  override def splits(previous: Feature, next: Feature): Boolean =
    throw new UnsupportedOperationException("not done yet: DurationSplitMethod")
}
