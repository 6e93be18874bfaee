// Stand-in for the analytics engine's binned features (com.esri.arcgis.gae.rdd.BinnedFeatureRDD).
package com.esri.arcgis.gae.rdd

import com.esri.arcgis.st.bins.{Binner, TimeSlices}
import com.esri.arcgis.st.geometry.{Geometry, GeometryType}
import com.esri.arcgis.st.stats.{StatisticsSummarizer, SummaryStatistic}
import com.esri.arcgis.st.time.{Instant, Interval, TimeType}
import com.esri.arcgis.st.{Feature, FeatureSchema, GeometryInfo, TimeInfo}
import com.esri.core.geometry.{Envelope2D, Point}

/**
 * Features assigned to the bins (and time slices) of a binner: a point to the cell that contains it
 * (a point on an edge to the cell above or right of it), another geometry by its envelope's centre.
 * Features without geometry, or without a time in a slice when there is a time step, are in no bin.
 */
class BinnedFeatureRDD(val features: FeatureRDD, val binner: Binner) extends Serializable {

  /** One polygon per non-empty bin (and time slice, as its interval) with the count and the statistics. */
  def summarize(statistics: Seq[SummaryStatistic]): FeatureRDD = {
    val schema = features.featureSchema
    val mesh = binner.mesh.getOrElse(throw new IllegalArgumentException("A binner needs a mesh"))
    val timeStep = binner.timeStep
    val summarizer = new StatisticsSummarizer(schema, statistics, Nil)
    val keyed = features.flatMap { f =>
      val slice = timeStep match {
        case Some(cycle) => TimeSlices.sliceOf(cycle, f.time).map(Some(_))
        case None => Some(None)
      }
      for ((x, y) <- BinnedFeatureRDD.location(f.geometry); s <- slice) yield ((mesh.cellAt(x, y), s), f)
    }
    val summarized = keyed.combineByKey((f: Feature) => summarizer.add(summarizer.zero(), f), summarizer.add, summarizer.merge)
      .map { case ((cell, slice), accumulators) =>
        val time = slice.map { k =>
          val (start, end) = TimeSlices.slice(timeStep.get, k)
          Interval(Instant(start), Instant(end))
        }.orNull
        Feature(summarizer.values(accumulators), mesh.cellPolygon(cell), time)
      }
    val outSchema = FeatureSchema(summarizer.attributes, Some(GeometryInfo(GeometryType.Polygon, schema.sref)),
      timeStep.map(_ => TimeInfo(TimeType.Interval, schema.time.flatMap(_.timeReference))))
    FeatureRDD(features.gaContext, summarized, outSchema)
  }
}

private object BinnedFeatureRDD {

  /** A point's coordinates, another geometry's envelope centre; None without geometry. */
  def location(geometry: Geometry): Option[(Double, Double)] = geometry match {
    case g if Geometry.isNullOrEmpty(g) => None
    case p: Point => Some((p.getX, p.getY))
    case g =>
      val env = new Envelope2D()
      g.queryEnvelope2D(env)
      Some((env.getCenterX, env.getCenterY))
  }
}
