// Stand-in for the analytics engine's track split methods (com.esri.arcgis.st.op.tracks.split).
package com.esri.arcgis.st.op.tracks.split

import com.esri.arcgis.st.Feature
import com.esri.arcgis.st.geometry.{Distance, Projection, SpatialReference, SpatialReferences}
import com.esri.arcgis.st.op.tracks.Tracks
import com.esri.arcgis.st.time.Duration
import com.esri.core.{geometry => core}

/**
 * Decides where a time-ordered track is cut in two: between `previous` and `next` when `splits`
 * (geometries in `sref`).
 */
trait SplitMethod extends Serializable {
  def splits(previous: Feature, next: Feature, sref: Option[SpatialReference]): Boolean
}

/**
 * Splits where consecutive features are farther apart than `distance`: planar in the units of the
 * spatial reference, or geodesic in metres on WGS84 between the geometries' centres.
 */
case class DistanceSplitMethod(distance: Distance, geodesic: Boolean) extends SplitMethod {
  override def splits(previous: Feature, next: Feature, sref: Option[SpatialReference]): Boolean = {
    val (a, b) = (previous.geometry, next.geometry)
    if ((a eq null) || (b eq null) || a.isEmpty || b.isEmpty) false
    else if (geodesic) {
      val sr = sref.getOrElse(throw new IllegalArgumentException("A geodesic distance needs a spatial reference"))
      def lonLat(g: core.Geometry): core.Point = {
        val env = new core.Envelope2D()
        (if (SpatialReferences.isGCS(sr)) g else Projection.project(g, sr, core.SpatialReference.create(4326))).queryEnvelope2D(env)
        new core.Point(env.getCenterX, env.getCenterY)
      }
      core.GeometryEngine.geodesicDistanceOnWGS84(lonLat(a), lonLat(b)) > distance.convertTo(None)
    } else core.GeometryEngine.distance(a, b, sref.orNull) > distance.convertTo(sref)
  }
}

/** Splits where the time from one feature's end to the next one's start is longer than `duration`. */
case class DurationSplitMethod(duration: Duration) extends SplitMethod {
  override def splits(previous: Feature, next: Feature, sref: Option[SpatialReference]): Boolean = {
    val end = Tracks.end(previous.time)
    val start = Tracks.start(next.time)
    end != Long.MaxValue && start != Long.MaxValue && start - end > duration.getOffsetMillis(end)
  }
}
