// Stand-in for the analytics engine's dissolve of feature geometries (com.esri.arcgis.gae.rdd), on Spark and esri-geometry-api.
package com.esri.arcgis.gae.rdd

import com.esri.arcgis.st.stats.{StatisticsSummarizer, SummaryStatistic}
import com.esri.arcgis.st.{Feature, MissingFieldsException}
import com.esri.core.geometry.ogc.{OGCGeometry, OGCGeometryCollection}
import com.esri.core.{geometry => core}

import scala.collection.JavaConverters._

/**
 * Dissolve: the geometries of the features with the same values of some fields unioned, with
 * statistics of the features that went into each result. With `overlappingOnly`, each connected
 * part of a union (features that overlap or touch, directly or through others) is its own
 * feature; otherwise one (multipart) feature per group. The result has the dissolve fields, then
 * one field per statistic, and no time; features without geometry are left out.
 */
private[rdd] object Dissolve {

  def apply(features: FeatureRDD, fields: Seq[String], statistics: Seq[SummaryStatistic], overlappingOnly: Boolean): FeatureRDD = {
    val schema = features.featureSchema
    val indexes = fields.map(schema.attributeIndex).toArray
    val missing = fields.zip(indexes).collect { case (name, -1) => name }
    if (missing.nonEmpty) throw new MissingFieldsException(missing)
    val keyAttributes = indexes.toSeq.map(schema.attributes(_))
    val summarizer = new StatisticsSummarizer(schema, statistics, keyAttributes.map(_.name))
    val outSchema = schema.copy(attributes = keyAttributes ++ summarizer.attributes, time = None)
    val sref = schema.sref.orNull
    val dissolved = features
      .filter(f => (f.geometry ne null) && !f.geometry.isEmpty)
      .map(f => (indexes.map(f(_)).toList, f))
      .groupByKey()
      .flatMap { case (key, group) =>
        val members = group.toVector
        val union = core.OperatorUnion.local().execute(
          new core.SimpleGeometryCursor(members.map(_.geometry).asJava), sref, null).next()
        val parts = if (overlappingOnly) connectedParts(union, sref) else Seq(union)
        val memberParts = if (parts.size == 1) members.map(_ => 0) else members.map(m => partOf(m.geometry, parts, sref))
        parts.indices.map { i =>
          val accumulators = summarizer.zero()
          members.zip(memberParts).foreach { case (m, p) => if (p == i) summarizer.add(accumulators, m) }
          Feature(key.toArray ++ summarizer.values(accumulators), parts(i), null)
        }
      }
    FeatureRDD(features.gaContext, dissolved, outSchema)
  }

  /** The connected parts of a polygon (each outer ring with its holes); other geometries whole. */
  private def connectedParts(geometry: core.Geometry, sref: core.SpatialReference): Seq[core.Geometry] = geometry match {
    case polygon: core.Polygon if polygon.getPathCount > 1 =>
      // OGC-simple, so that each outer ring is followed by its holes
      val ogcSimple = core.OperatorSimplifyOGC.local().execute(polygon, sref, true, null)
      OGCGeometry.createFromEsriGeometry(ogcSimple, sref, true) match {
        case collection: OGCGeometryCollection =>
          (0 until collection.numGeometries()).map(collection.geometryN(_).getEsriGeometry)
        case single => Seq(single.getEsriGeometry)
      }
    case other => Seq(other)
  }

  /** The index of the part that holds most of `geometry`. */
  private def partOf(geometry: core.Geometry, parts: Seq[core.Geometry], sref: core.SpatialReference): Int = {
    val touching = parts.indices.filter(i => core.OperatorIntersects.local().execute(parts(i), geometry, sref, null))
    if (touching.size <= 1) touching.headOption.getOrElse(0)
    else touching.maxBy { i =>
      val shared = core.OperatorIntersection.local().execute(parts(i), geometry, sref, null)
      if (core.Geometry.getDimensionFromType(geometry.getType.value()) == 2) shared.calculateArea2D()
      else shared.calculateLength2D()
    }
  }
}
