/*
 * Collects the outcome of each feature write in PartialBuilder instances, then merges any number
 * of builders into one immutable WriteResult. Callers report writes through writeSucceeded or
 * writeFailed and then pass all builders to build.
 */
package com.esri.arcgis.gae.ags.datastore.managed

import com.esri.arcgis.gae.Feature
import com.esri.arcgis.st.geometry._
import com.esri.arcgis.st.time.{MutableInterval, Time}

case class WriteResult(
  extent: Option[Envelope] = None,
  timeInterval: Option[com.esri.arcgis.st.time.Interval] = None,
  count: Long = 0L,
  errorCount: Long = 0L
)

object WriteResult {

  /**
   * Builds a single result by merging multiple partial results.
   */
  def build(partials: Seq[PartialBuilder]): WriteResult = {
    // Empty accumulators let partials with no geometry or time leave them empty, so they become
    // None rather than an empty value.
    val extent = Envelope()
    val interval = MutableInterval()
    var count, errorCount = 0L
    partials.foreach { p =>
      extent.merge(p.extent)
      interval.merge(p.interval)
      // Counts add up, so partials of 3 and 2 successes give 5.
      count += p.count
      errorCount += p.errorCount
    }
    WriteResult(
      if (Geometry.isNullOrEmpty(extent)) None else Some(extent),
      if (Time.isNullOrEmpty(interval)) None else Some(interval),
      count,
      errorCount
    )
  }

  class PartialBuilder extends Serializable {

    private[WriteResult] val extent: Envelope = Envelope()

    private[WriteResult] val interval = MutableInterval()

    private[WriteResult] var count, errorCount = 0L

    def writeSucceeded(feature: Feature): Unit = {
      // A feature without geometry or time still counts as written but does not widen the extent
      // or interval.
      if (!Geometry.isNullOrEmpty(feature.geometry)) {
        extent.merge(feature.geometry.envelope)
      }
      if (!Time.isNullOrEmpty(feature.time)) {
        interval.merge(feature.time)
      }
      count += 1
    }

    def writeFailed(feature: Feature, cause: => Option[Throwable]): Unit = {
      errorCount += 1
    }

  }

}
