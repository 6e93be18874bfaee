// Stand-in for the analytics engine's tool helpers (com.esri.arcgis.gae.util.GPUtil).
package com.esri.arcgis.gae.util

import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.st.geometry.SpatialReference
import com.esri.arcgis.st.stats.SummaryStatistic
import com.esri.arcgis.st.{Attribute, FeatureSchema}
import org.apache.spark.sql.types.StructType

/** Field lookups and small conversions the tools share. Names are matched ignoring case. */
object GPUtil {

  /** The names in `fields` that `schema` lacks. */
  def getMissingFields(schema: FeatureSchema, fields: Seq[String]): Seq[String] =
    fields.filterNot(schema.hasAttribute)

  /** The names in `fields` that `schema` lacks. */
  def getMissingFields(schema: StructType, fields: Seq[String]): Seq[String] =
    fields.filter(fieldIndex(schema, _) < 0)

  /** The fields the statistics read (not the record count's) that `schema` lacks. */
  def getMissingStatisticFields(schema: FeatureSchema, statistics: Seq[SummaryStatistic]): Seq[String] =
    getMissingFields(schema, statistics.map(_.fieldName).filter(_ != null)).distinct

  /** As above, curried. */
  def getMissingStatisticFields(schema: FeatureSchema): Seq[SummaryStatistic] => Seq[String] =
    statistics => getMissingStatisticFields(schema, statistics)

  /** The index of the field named `name`, or -1. */
  def fieldIndex(schema: StructType, name: String): Int = {
    val exact = schema.fieldNames.indexOf(name)
    if (exact >= 0) exact else schema.fieldNames.indexWhere(_.equalsIgnoreCase(name))
  }

  /** The attributes, each renamed to the spelling of an equal (ignoring case) name in `existing`. */
  def correctNames(attributes: Seq[Attribute], existing: Seq[String]): Seq[Attribute] =
    attributes.map { a =>
      existing.find(_.equalsIgnoreCase(a.name)).filter(_ != a.name).map(n => a.copy(name = n)).getOrElse(a)
    }

  /**
   * The features projected to `sref` when they have a spatial reference that differs from it;
   * otherwise the features themselves.
   */
  def projectIfPossible(features: FeatureRDD, sref: Option[SpatialReference]): FeatureRDD =
    (features.featureSchema.sref, sref) match {
      case (Some(from), Some(to)) if from != to => features.project(to)
      case _ => features
    }
}
