// Stand-in for the analytics engine's attribute summary (com.esri.arcgis.gae.op.SummarizeAttributes).
package com.esri.arcgis.gae.op

import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.st.stats.{StatisticsSummarizer, SummaryStatistic}
import com.esri.arcgis.st.{Feature, FeatureSchema, MissingFieldsException}

/** Summary statistics of the features grouped by the values of some fields. */
object SummarizeAttributes {

  /** One row per distinct combination of `fields`, with the count and `statistics` of its features. */
  def apply(features: FeatureRDD, fields: Seq[String], statistics: Seq[SummaryStatistic]): FeatureRDD = {
    val schema = features.featureSchema
    val indexes = fields.map(schema.attributeIndex).toList
    val missing = fields.zip(indexes).collect { case (name, -1) => name }
    if (missing.nonEmpty) throw new MissingFieldsException(missing)
    val groupAttributes = indexes.map(schema.attributes(_))
    val summarizer = new StatisticsSummarizer(schema, statistics, groupAttributes.map(_.name))
    // a null value is a group value of its own
    val rows = features.map(f => (indexes.map(f(_)), f))
      .combineByKey((f: Feature) => summarizer.add(summarizer.zero(), f), summarizer.add, summarizer.merge)
      .map { case (key, accumulators) => Feature(key.toArray ++ summarizer.values(accumulators), null, null) }
    FeatureRDD(features.gaContext, rows, FeatureSchema(groupAttributes ++ summarizer.attributes, None, None))
  }
}
