/*
 * Accumulates, across a Spark job, the merged envelope, merged time interval and count of the
 * features seen.
 */
package com.esri.arcgis.gae.gp.result

import com.esri.arcgis.gae.Feature
import com.esri.arcgis.st.geometry.Envelope
import com.esri.arcgis.st.geometry._
import com.esri.arcgis.st.time.MutableInterval
import org.apache.spark.AccumulableParam

case class FeatureExtents(extent: Envelope = Envelope(), interval: MutableInterval = MutableInterval(), var count: Long = 0)

object FeatureExtents {

  class Accumulable extends AccumulableParam[FeatureExtents, Feature] {

    /**
     * Null geometry or time is skipped but the feature is still counted, so count can exceed the
     * features behind the extent.
     */
    override def addAccumulator(r: FeatureExtents, t: Feature): FeatureExtents = {
      if (t.geometry != null) r.extent.merge(t.geometry.envelope)
      if (t.time != null) r.interval.merge(t.time)
      r.count += 1
      r
    }

    override def addInPlace(r1: FeatureExtents, r2: FeatureExtents): FeatureExtents = {
      r1.extent.merge(r2.extent)
      r1.interval.merge(r2.interval)
      r1.count += r2.count
      r1
    }

    /**
     * Returns the initial value itself rather than an empty copy, so its contents become the
     * starting totals.
     */
    override def zero(initialValue: FeatureExtents): FeatureExtents = {
      initialValue
    }

  }

}
