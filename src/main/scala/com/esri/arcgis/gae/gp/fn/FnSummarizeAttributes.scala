/*
 * Summarizes the input features over the given summary fields. It checks that those fields exist
 * in the schema before any work starts. It then takes the requested statistics or, when none are
 * given, defaults derived from the schema and fields. All three are passed to SummarizeAttributes,
 * and its result becomes the output layer.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.op.SummarizeAttributes
import com.esri.arcgis.gae.rdd._
import com.esri.arcgis.st.stats.SummaryStatistic

object FnSummarizeAttributes extends GAFunction {

  val name = "SummarizeAttributes"
  val description = "Summarize Attributes"
  val category = "Analysis"

  val pInputFeatures = InputParam[FeatureRDD]("inputLayer", "Input Features", true)
  val pFields = InputParam[Seq[String]]("fields", "Summary Fields", true)
  /**
   * The statistics are optional, and their domain requires each field they name to exist in the
   * input layer.
   */
  val pSummaryStatistics = InputParam[Seq[SummaryStatistic]]("summaryFields", "Summary Statistics", false)
    .domainFieldsExistInInput(pInputFeatures)
  val pOutputFeatures = OutputParam[FeatureRDD]("output", "Output Features")

  val parameters = Seq(pInputFeatures, pFields, pSummaryStatistics, pOutputFeatures)

  protected def execute(implicit ctx: GAFunctionContext, args: GAFunctionArgs): Unit = {
    val inputFeatures = args.required(pInputFeatures)
    val fields = args.required(pFields)
    // provide early feedback
    FunctionUtil.assertFieldsExist(inputFeatures.featureSchema, fields)
    // fall back to default statistics if none have been specified, ignoring the summary fields
    val summaryStatistics = FunctionUtil.
      getSummaryStatisticsOrDefault(args(pSummaryStatistics), inputFeatures.featureSchema, fields)
    // call operation
    args.update(pOutputFeatures, SummarizeAttributes(inputFeatures, fields, summaryStatistics))
  }
}
