/*
 * Ranks the features of a search layer by how closely their analysis-field values match the
 * features of an input layer, as a registered analysis function. The parameter vals declare the
 * function's inputs and outputs. execute reads them and maps the user-facing enums onto the
 * similarity-search library's own enums. It then limits the requested result count and runs
 * SimilaritySearch.computeSimilaritySearch, turning known library errors into client messages.
 * After that it logs a summary table, persists the result RDD, and writes both the process info
 * and the styled output features.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.gp.ClientMessages._
import com.esri.arcgis.gae.gp.renderer.FindSimilarRenderer
import com.esri.arcgis.gae.gp.result.ExtendedProperties
import com.esri.arcgis.gae.gp.util.FnFindSimilarUtil
import com.esri.arcgis.gae.op.similaritysearch._
import com.esri.arcgis.gae.rdd.FeatureRDD

object FnFindSimilarLocations extends GAFunction {
  /**
   * Row limit passed to getProcessInfoValue; it is independent of the number of results the user
   * asks for.
   */
  private val topKPortalDisplay = 50

  sealed trait Similarity extends ParamEnumeration

  object Similarity extends ParamEnumeration.Companion[Similarity] {
    case object MostSimilar extends Similarity
    case object LeastSimilar extends Similarity
    case object Both extends Similarity
    override def values: Seq[Similarity] = Seq(MostSimilar, LeastSimilar, Both)
  }

  sealed trait Match extends ParamEnumeration

  object Match extends ParamEnumeration.Companion[Match] {
    case object AttributeValues extends Match
    case object AttributeProfiles extends Match
    override def values: Seq[Match] = Seq(AttributeValues, AttributeProfiles)
  }

  val name: String = "FindSimilarLocations"
  val description: String = "Find Similar Locations"
  val category: String = "Analysis"
  val pInputFeatures: InputParam[FeatureRDD] = InputParam[FeatureRDD]("inputLayer", "Input Layer", required = true)
  val pSearchFeatures: InputParam[FeatureRDD] = InputParam[FeatureRDD]("searchLayer", "Search Layer", required = true)
  /**
   * The two domain checks require every analysis field to exist in both the input layer and the
   * search layer.
   */
  val pAnalysisFields: InputParam[Seq[String]] = InputParam[Seq[String]]("analysisFields", "Analysis Fields", required = true)
    .domainFieldsExistInInput(pInputFeatures)
    .domainFieldsExistInInput(pSearchFeatures)
  val pMostOrLeastSimilar: InputParam[Similarity] = InputParam[Similarity]("mostOrLeastSimilar", "Most Or Least Similar", required=true)
    .withDefault(Similarity.MostSimilar)
  val pMatchMethod: InputParam[Match] = InputParam[Match]("matchMethod", "Match Method", required=true)
    .withDefault(Match.AttributeValues)
  val pNumResults: InputParam[Int] = InputParam[Int]("numberOfResults", "Number Of Results", required=true)
    .withDefault(10)
  /**
   * Appended fields only need to exist in the search layer, since they are copied from the
   * candidates.
   */
  val pAppendFields: InputParam[Seq[String]] = InputParam[Seq[String]]("appendFields", "Fields To Append To Output")
    .domainFieldsExistInInput(pSearchFeatures)
  val pOutputFeatures: OutputParam[FeatureRDD] = OutputParam[FeatureRDD]("output", "Output Features")
  val pProcessInfo: OutputParam[String] = OutputParam[String]("processInfo", "Process Info")

  val parameters: Seq[Param[_]] = {
    Seq(pInputFeatures, pSearchFeatures, pAnalysisFields, pMostOrLeastSimilar, pMatchMethod, pNumResults, pAppendFields, pProcessInfo, pOutputFeatures)
  }

  override protected def execute(implicit context: GAFunctionContext, args: GAFunctionArgs): Unit = {
    val targetFeatures = args.required(pInputFeatures)
    val candidateFeatures = args.required(pSearchFeatures)
    val mostOrLeastSimilar = args.required(pMostOrLeastSimilar) match {
      case Similarity.MostSimilar => SimilarityParameter.MostSimilar
      case Similarity.LeastSimilar => SimilarityParameter.LeastSimilar
      case Similarity.Both => SimilarityParameter.Both
    }
    val numResults = args.required(pNumResults)
    val attributesOfInterest = args.required(pAnalysisFields)
    val fieldsToAppend = args(pAppendFields)
    val matchMethod = args.required(pMatchMethod)
    match {
      case Match.AttributeValues => MatchMethod.AttributeValues
      case Match.AttributeProfiles => MatchMethod.AttributeProfiles
    }

    // Zero asks for the library maximum. A value above that maximum is lowered to it with a
    // warning: with a maximum of M, asking for M+5 gives M. Any other value passes through
    // unchanged.
    val askedNumResults = if (numResults == 0) SimilaritySearch.maxSimilarityResultLimit else {
      if (numResults > SimilaritySearch.maxSimilarityResultLimit) {
        context.warn(NUM_RESULTS_THRESHOLD_WARNING)
        SimilaritySearch.maxSimilarityResultLimit
      } else numResults
    }

    val result =
      // Each listed library exception is rethrown as the matching client-message exception;
      // exceptions not listed propagate unchanged.
      try SimilaritySearch.computeSimilaritySearch(targetFeatures, candidateFeatures, attributesOfInterest, mostOrLeastSimilar, matchMethod, askedNumResults, fieldsToAppend)
      catch {
        case ex: AtLeastOneReferenceFeature => throw AT_LEAST_ONE_REFERENCE.asException()
        case ex: AtLeastTwoCandidates => throw AT_LEAST_TWO_CANDIDATES.asException()
        case ex: EmptyAttributeOfInterest => throw FIELD_EXPRESSION_REQUIRED.asException()
        case ex: RequireAtLeastTwoAttributeOfInterest => throw TWO_SELECTED_ATTRIBUTES_FOR_COSINE.asException()
        case ex: EmptyNumberOfResults => throw NUM_RESULTS_EMPTY.asException()
        case ex: DuplicateAttributes => throw DUPLICATE_SELECTED_ATTRIBUTES.asException()
        // The message lists every requested analysis field joined by commas, not only the field
        // that clashes.
        case ex: AttributeExistBothSchema => throw ATTRIBUTE_EXIST_BOTH_SCHEMAS(attributesOfInterest.mkString(",")).asException()
        case ex: SelectedFieldTypeRequired => throw SELECTED_FIELD_TYPE.asException()
        case ex: LackSufficientVariation => throw LACK_SUFFICIENT_VARIATION(ex.attribute).asException()
      }

    // Both summaries are shaped against the same attribute sequence from result.InputFeature, so
    // their rows line up field by field.
    val displayInputFeatureSummaryInfo = FnFindSimilarUtil.getDisplaySummaryInfo(result.inputFeaturesSummary, result.InputFeature.attributesToSeq)
    val displayAttrOfInterestSummaryInfo = FnFindSimilarUtil.getDisplaySummaryInfo(result.combinedAttrOfInterestSummary, result.InputFeature.attributesToSeq)

    context.info(DISPLAY_SUMMARY_REPORT_TITLE)
    context.info(ATTRIBUTE_OF_INTEREST_SUMMARY)
    context.info(ATTR_INTEREST_SUMMARY_TABLE_HEADER)
    // Each logged row carries min, max, population standard deviation, mean, and the input
    // feature's value for one analysis field.
    displayAttrOfInterestSummaryInfo.foreach { summaryInfo =>
      context.info(ATTR_INTEREST_SUMMARY_TABLE_CONTENT(summaryInfo.attributeName, summaryInfo.summaryStats.min,
        summaryInfo.summaryStats.max, summaryInfo.summaryStats.populationStandardDeviation, summaryInfo.summaryStats.mean, summaryInfo.inputValue))
    }
    // Persisting before getProcessInfoValue and the output update lets both reuse the computed
    // partitions instead of rerunning the search.
    result.featureRdd.persist()
    args.update(pProcessInfo, FnFindSimilarUtil.getProcessInfoValue(result, topKPortalDisplay, mostOrLeastSimilar, matchMethod,
      displayInputFeatureSummaryInfo, displayAttrOfInterestSummaryInfo))

    val resultGeometry = result.featureRdd.featureSchema.geometryType

    // The record count of the first combined summary entry is taken as the number of candidates
    // compared; head throws if that summary is empty.
    if (askedNumResults > result.combinedAttrOfInterestSummary.head._2.recordCount.toInt)
      context.warn(INPUT_NUM_RESULTS_GREATER_THAN_RESULTS)
    if (result.inputFeatureAveraged)
      context.warn(MULTIPLE_INPUT_FEATURES_AVG)

    val numOfOutputRecords: Int =
      // For Both, a candidate pool smaller than the request is split into halves. With 9 records
      // and 10 asked, round(8 / 2) gives 4. Otherwise the asked count is kept.
      if (mostOrLeastSimilar == SimilarityParameter.Both) {
        val resultCount = result.combinedAttrOfInterestSummary.head._2.recordCount.toInt
        if (resultCount < askedNumResults)
          math.round((resultCount - 1).toDouble / 2).toInt
        else
          askedNumResults
      } else if (mostOrLeastSimilar == SimilarityParameter.MostSimilar) {
        // Most and least similar both cap at the candidate count: asking for 10 with 7 records
        // gives 7.
        math.min(askedNumResults, result.combinedAttrOfInterestSummary.head._2.recordCount.toInt)
      } else {
        math.min(askedNumResults, result.combinedAttrOfInterestSummary.head._2.recordCount.toInt)
      }
    // The renderer is keyed on the schema's last attribute, and numOfOutputRecords sizes its
    // drawing info.
    val drawingInfo = FindSimilarRenderer.getDrawingInfo(resultGeometry, numOfOutputRecords, mostOrLeastSimilar,
      result.featureRdd.featureSchema.attributeNames.last)
    val extendedProperties = ExtendedProperties(drawingInfo = drawingInfo)
    args.update(pOutputFeatures, extendedProperties.applyTo(result.featureRdd))
  }
}

/**
 * One row of the logged attribute summary: the field name, its summary statistics, and the input
 * feature's value for that field.
 */
case class SimilarityDisplaySummaryInfo(attributeName: String, summaryStats: SummaryStatsDescription, inputValue: Double)
