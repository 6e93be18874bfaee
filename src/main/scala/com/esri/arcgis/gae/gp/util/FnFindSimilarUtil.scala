/*
 * Turns a finished similarity search into the report shown to the user: a JSON array of message
 * items, each a serialized map of message code, text, params and an HTML style fragment.
 * getProcessInfoValue is the entry point; it joins the input-feature summary table, the
 * attributes-of-interest table and one or two ranked result tables, then serializes the whole list
 * once more. The order matters, because each section opens a table whose closing tag is the first
 * item of the next section. Ranked rows come from getTop50PortalDisplayRecords, which reads the
 * search id, index and rank fields of the result RDD through getFilteredFinalDisplayResults.
 */
package com.esri.arcgis.gae.gp.util

import com.esri.arcgis.gae.FeatureWithTransientID
import com.esri.arcgis.gae.gp.fn.SimilarityDisplaySummaryInfo
import com.esri.arcgis.gae.op.similaritysearch.{MatchMethod, SimilarityParameter, SimilaritySearch, SimilaritySearchResult, SummaryStatsDescription}
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.st.{Feature, FeatureWithID}
import org.json4s.DefaultFormats
import org.json4s.jackson.Serialization

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer
import scala.collection.mutable.ListBuffer

object FnFindSimilarUtil {

  // Column Heading Names
  private val colNameSearchId = "SEARCH ID"
  private val colNameSimRank = "SIMRANK"
  private val colNameDisSimRank = "DISSIMRANK"
  private val colNameSimIndex = "SIMINDEX"
  private val colNameCosSimIndex = "COSSIMINDEX"
  private val colNameTotal = "TOTAL"
  private val colNameAttribute = "Attribute"
  private val colNameMin = "Min"
  private val colNameMax = "Max"
  private val colNameSd = "SD"
  private val colNameMean = "Mean"
  private val colNameInput = "Input"
  /**
   * Row cap per side when both most and least similar results are shown, so that report lists at
   * most twice this many result rows.
   */
  private val defaultKValueSplit = 25

  /**
   * Builds the full report string; topKPortalDisplay caps the rows of a single-sided table but is
   * ignored for Both, which uses its own per-side cap.
   */
  private[gp] def getProcessInfoValue(result: SimilaritySearchResult,
                                      topKPortalDisplay: Int,
                                      similarityType: SimilarityParameter,
                                      matchMethodType: MatchMethod,
                                      inputFeatureSummaryInfo: Iterable[SimilarityDisplaySummaryInfo],
                                      attrOfInterestSummaryInfo: Iterable[SimilarityDisplaySummaryInfo]): String = {

    // Initialize JSON value formats
    implicit  val formats = DefaultFormats

    // Display no more results than the search returned
    val kResults = if (topKPortalDisplay > result.haveResultsCount) result.haveResultsCount else topKPortalDisplay

    // Summary tables come first: the attributes section begins by closing the table the input
    // section left open.
    val summaryOfInputTableItems = getSummaryOfInputTableItems(inputFeatureSummaryInfo)
    val summaryOfAttributesTableItems = getSummaryOfAttributesTableItems(attrOfInterestSummaryInfo)

    // Only a single-sided type is passed on to getTop50PortalDisplayRecords; Both is split here
    // into one call per side. If no ranked rows come back, the result tables are left out
    // entirely.
    val similarityTableItems = similarityType match {
      case SimilarityParameter.MostSimilar => {
        val topKMostSimilarResults = getTop50PortalDisplayRecords(result.featureRdd, similarityType, matchMethodType, kResults)
        if (topKMostSimilarResults.nonEmpty)
          getSimilarityTableItems(kResults, result.haveResultsCount, similarityType, matchMethodType, topKMostSimilarResults)
        else
          ListBuffer.empty[String]
      }
      case SimilarityParameter.LeastSimilar => {
        val topKLeastSimilarResults = getTop50PortalDisplayRecords(result.featureRdd, similarityType, matchMethodType, kResults)
        if (topKLeastSimilarResults.nonEmpty)
          getSimilarityTableItems(kResults, result.haveResultsCount, similarityType, matchMethodType, topKLeastSimilarResults)
        else
          ListBuffer.empty[String]
      }
      case SimilarityParameter.Both => {
        // For example, 40 results give 25 rows per side, while 10 results give 10 rows per side.
        val kValueSplit = if (result.haveResultsCount <= defaultKValueSplit) result.haveResultsCount else defaultKValueSplit

        val topKMostSimilarResults = getTop50PortalDisplayRecords(result.featureRdd, SimilarityParameter.MostSimilar, matchMethodType, kValueSplit)
        val topKLeastSimilarResults = getTop50PortalDisplayRecords(result.featureRdd, SimilarityParameter.LeastSimilar, matchMethodType, kValueSplit)
        // If either side has no rows, neither side's table is emitted.
        if (topKMostSimilarResults.nonEmpty && topKLeastSimilarResults.nonEmpty)
          getSimilarityTableItems(kValueSplit, result.haveResultsCount, SimilarityParameter.MostSimilar, matchMethodType, topKMostSimilarResults) ++
            getSimilarityTableItems(kValueSplit, result.haveResultsCount, SimilarityParameter.LeastSimilar, matchMethodType, topKLeastSimilarResults)
        else
          ListBuffer.empty[String]
      }
    }

    // The order of this concatenation decides where each HTML table is closed, so sections can't
    // be reordered on their own.
    val combinedJsonValues = summaryOfInputTableItems ++ summaryOfAttributesTableItems ++ similarityTableItems
    // Each item is already a JSON string and gets escaped again here. The replacements strip one
    // escape level and the quotes around nested arrays, so each item's message, such as the column
    // list, is an array rather than a quoted string once the item string itself is parsed.
    Serialization.write(combinedJsonValues.toArray[String]).replace("\\\\\\", "\\").replace("\\\"[", "[").replace("]\\\"", "]")
  }

  /**
   * Pairs each attribute's stats with the user's input value for it and rounds that value for
   * display.
   */
  private[gp] def getDisplaySummaryInfo(summaryStats: Map[String, SummaryStatsDescription],
                                        inputFeatures: Seq[Any]): Iterable[SimilarityDisplaySummaryInfo] = {
    // Pairing is by position: the map's iteration order must match the order of inputFeatures, and
    // zip drops the extra entries on the longer side.
    summaryStats.zip(inputFeatures).map {
      case ((attributeName,statsDescription),inputValue) => {
        // Scales by SimilaritySearch.roundToTheNearestHundredth, rounds and scales back. A null
        // input unboxes to 0.0; a value that is not a boxed Double throws ClassCastException.
        val roundedInputValue =
          Math.round(inputValue.asInstanceOf[Double]*
            SimilaritySearch.roundToTheNearestHundredth)/SimilaritySearch.roundToTheNearestHundredth
        SimilarityDisplaySummaryInfo(attributeName,statsDescription,roundedInputValue)
      }
    }
  }

  // Does full sort of RDD - SLOW!
  private[gp] def getTop50PortalDisplayRecords(resultFeatureRDD: FeatureRDD,
                                               similarityType: SimilarityParameter,
                                               matchMethodType: MatchMethod,
                                               topKPortalDisplay: Int): Array[Array[Any]] = {
    // Field order is a contract: the last field is taken as the rank to sort on, and
    // getSimilarityTableItems reads positions 0, 1 and 2 as id (Int), index (Double) and rank
    // (Long).
    val displayFields = new ArrayBuffer[String](3)
    displayFields += SimilaritySearch.SearchIdField
    matchMethodType match {
      case MatchMethod.AttributeValues => displayFields += SimilaritySearch.SimIndexField
      case MatchMethod.AttributeProfiles => displayFields += SimilaritySearch.CosSimIndexField
    }
    similarityType match {
      case SimilarityParameter.MostSimilar => {
        displayFields += SimilaritySearch.SimRankField
        getFilteredFinalDisplayResults(resultFeatureRDD, displayFields, topKPortalDisplay)
      }
      case SimilarityParameter.LeastSimilar => {
        displayFields += SimilaritySearch.DisSimRankField
        getFilteredFinalDisplayResults(resultFeatureRDD, displayFields, topKPortalDisplay)
      }
      // getProcessInfoValue makes one call per side instead of passing Both, so it never reaches
      // this branch; any call that does gets no rows.
      case SimilarityParameter.Both => Array.empty[Array[Any]] // This should NEVER happen!
    }
  }


  /**
   * Emits the report intro, the input-feature title and a five-column table whose closing tag
   * comes from getSummaryOfAttributesTableItems.
   */
  private def getSummaryOfInputTableItems(inputFeatureSummaryInfo: Iterable[SimilarityDisplaySummaryInfo]) = {

    implicit val formats = DefaultFormats
    val summaryInputFeatureItems = ListBuffer[String]()
    summaryInputFeatureItems += Serialization.write(Map(
      "messageCode" -> "SS_00003",
      "message" -> "The following report outlines the\r\n                    |summary of your Find Similar Locations result:".stripMargin,
      "params" -> Map(),
      "style" -> "<b></b><br></br>"
    ))
    summaryInputFeatureItems += Serialization.write(Map(
      "messageCode" -> "SS_84503",
      "message" -> "Summary of Input Features to Match",
      "params" -> Map(),
      "style" -> "<span></span>"
    ))
    // The message is itself a serialized array; getProcessInfoValue later unwraps it into a real
    // array. The same holds for every row message below.
    summaryInputFeatureItems += Serialization.write(Map(
      "messageCode" -> s"SS_89997",
      "message" -> Serialization.write(Array(
        colNameAttribute,
        colNameMin,
        colNameMax,
        colNameSd,
        colNameMean
      )),
      "params" -> Map(),
      "style" -> "<table><tr><th style='text-align:center;'></th>\r\n                  |<th style='text-align:center;'></th>\r\n                  |<th style='text-align:center;'></th>\r\n                  |<th style='text-align:center;'></th>\r\n                  |<th style='text-align:center;'></th></tr>".stripMargin
    ))
    // Row codes count up from SS_85000, one per attribute, in the iteration order of
    // inputFeatureSummaryInfo.
    var inputFeatureTableMessageCodeCounter = 85000
    inputFeatureSummaryInfo.foreach {
      // The type pattern makes a null or non-SummaryStatsDescription description fail with
      // MatchError.
      case SimilarityDisplaySummaryInfo(attribute, description: SummaryStatsDescription, _) => {
        val mean = description.mean
        val sd = description.populationStandardDeviation
        val min = description.min
        val max = description.max
        summaryInputFeatureItems += Serialization.write(Map(
          "messageCode" -> s"SS_$inputFeatureTableMessageCodeCounter",
          "message" -> Serialization.write(Array(
            attribute.toString,
            min.toString,
            max.toString,
            sd.toString,
            mean.toString
          )),
          "params" -> Map(),
          "style" -> "<tr><td style='text-align:left;padding:0 15px'></td>\r\n              |<td style='text-align:right;padding:0 15px'></td>\r\n              |<td style='text-align:right;padding:0 15px'></td>\r\n              |<td style='text-align:right;padding:0 15px'></td>\r\n              |<td style='text-align:right;padding:0 15px'></td></tr>".stripMargin
        ))
        inputFeatureTableMessageCodeCounter += 1
      }
    }
    summaryInputFeatureItems
  }

  /**
   * Closes the input table first, then emits the attributes-of-interest title and a six-column
   * table whose closing tag comes from getSimilarityTableItems.
   */
  private def getSummaryOfAttributesTableItems(attrOfInterestSummaryInfo: Iterable[SimilarityDisplaySummaryInfo]) = {

    implicit val formats = DefaultFormats
    val summaryAttrOfInterestItems = ListBuffer[String]()
    summaryAttrOfInterestItems += Serialization.write(Map(
      "messageCode" -> "SS_89999",
      "message" -> " ",
      "params" -> Map(),
      "style" -> "</table><br></br>"
    ))
    summaryAttrOfInterestItems += Serialization.write(Map(
      "messageCode" -> "SS_84504",
      "message" -> "Summary of Attributes of Interest",
      "params" -> Map(),
      "style" -> "<span></span>"
    ))
    summaryAttrOfInterestItems += Serialization.write(Map(
      "messageCode" -> s"SS_84512",
      "message" -> Serialization.write(Array(
        colNameAttribute,
        colNameMin,
        colNameMax,
        colNameSd,
        colNameMean,
        colNameInput
      )),
      "params" -> Map(),
      "style" -> "<table><tr><th style='text-align:center;'></th>\r\n          |<th style='text-align:center;'></th>\r\n          |<th style='text-align:center;'></th>\r\n          |<th style='text-align:center;'></th>\r\n          |<th style='text-align:center;'></th>\r\n          |<th style='text-align:center;'></th></tr>".stripMargin
    ))
    // Row codes count up from SS_86000, one per attribute.
    var attrOfInterestTableMessageCodeCounter = 86000
    attrOfInterestSummaryInfo.foreach {
      // The sixth column is the input value, already rounded by getDisplaySummaryInfo.
      case SimilarityDisplaySummaryInfo(attribute, description: SummaryStatsDescription, inputValue) => {
        val mean = description.mean
        val sd = description.populationStandardDeviation
        val min = description.min
        val max = description.max
        summaryAttrOfInterestItems += Serialization.write(Map(
          "messageCode" -> s"SS_$attrOfInterestTableMessageCodeCounter",
          "message" -> Serialization.write(Array(
            attribute.toString,
            min.toString,
            max.toString,
            sd.toString,
            mean.toString,
            inputValue.toString
          )),
          "params" -> Map(),
          "style" -> "<tr><td style='text-align:left;padding:0 15px'></td>\r\n              |<td style='text-align:right;padding:0 15px'></td>\r\n              |<td style='text-align:right;padding:0 15px'></td>\r\n              |<td style='text-align:right;padding:0 15px'></td>\r\n              |<td style='text-align:right;padding:0 15px'></td>\r\n              |<td style='text-align:right;padding:0 15px'></td></tr>".stripMargin
        ))
        attrOfInterestTableMessageCodeCounter += 1
      }
    }
    summaryAttrOfInterestItems
  }

  /**
   * Emits one ranked table: close of the previous table, title, header, one row per result, a
   * total row and its own closing tag.
   */
  private def getSimilarityTableItems(kValueSplit: Int,
                                      nResults: Int,
                                      similarityType: SimilarityParameter,
                                      matchMethodType: MatchMethod,
                                      topKPortalDisplayResults: Array[Array[Any]]) = {

    implicit val formats = DefaultFormats
    val displayStringItems = ListBuffer[String]()

    val titleSimilarityType = similarityType match {
      case SimilarityParameter.MostSimilar => "Most"
      case SimilarityParameter.LeastSimilar => "Least"
      case SimilarityParameter.Both => ""
    }
    val titleMatchMethod = matchMethodType match {
      case MatchMethod.AttributeValues => "Values"
      case MatchMethod.AttributeProfiles => "Profiles"
    }

    // Closes whichever table came before: the attributes table, or the first half when Both is
    // shown.
    displayStringItems += Serialization.write(Map(
      "messageCode" -> "SS_89999",
      "message" -> " ",
      "params" -> Map(),
      "style" -> "</table><br></br>"
    ))
    // For example, "Top 25 of 300 Most Similar Locations (Values)", or "(Profiles)" for attribute
    // profiles. For Both, each half is titled with its own side.
    displayStringItems += Serialization.write(Map(
      "messageCode" -> "SS_00006",
      "message" -> s"Top $kValueSplit of $nResults $titleSimilarityType Similar Locations ($titleMatchMethod)".stripMargin,
      "params" -> Map(
        "numResults" -> kValueSplit
      ),
      "style" -> "<span></span>"
    ))
    // Header names come from getColumnNamesToDisplay in the same id, rank, index order as the row
    // cells.
    displayStringItems += Serialization.write(Map(
      "messageCode" -> s"SS_84510",
      "message" -> Serialization.write(getColumnNamesToDisplay(similarityType, matchMethodType)),
      "params" -> Map(),
      "style" -> "<table><tr><th></th><th></th><th></th></tr>"
    ))
    // Codes restart at SS_87000 on each call, so the two halves for Both reuse the same row codes.
    var displayStringMsgCounter = 87000
    var totalSimIndex = 0.0
    topKPortalDisplayResults.foreach { kResult =>
      // Casts follow the field order set in getTop50PortalDisplayRecords; a value of another
      // runtime type throws ClassCastException.
      val searchId = kResult(0).asInstanceOf[Int]
      val simIndex = kResult(1).asInstanceOf[Double]
      // The rank is a whole number, so this scaling and rounding leaves its value unchanged and
      // only makes it a fractional number for display.
      val simRank = Math.round(kResult(2).asInstanceOf[Long]*
        SimilaritySearch.roundToTheNearestHundredth)/SimilaritySearch.roundToTheNearestHundredth
      // Unrounded indexes are summed and rounded once at the end, e.g. 0.5 and 1.25 total 1.75
      // before rounding.
      totalSimIndex += simIndex
      displayStringItems += Serialization.write(Map(
        "messageCode" -> s"SS_$displayStringMsgCounter",
        "message" -> Serialization.write(Array(
          searchId.toString,
          simRank.toString,
          simIndex.toString
        )),
        "params" -> Map(),
        "style" -> "<tr><td style='text-align:center;'></td>\r\n            |<td style='text-align:center;'></td>\r\n            |<td style='text-align:right;'></td></tr>".stripMargin
      ))
      displayStringMsgCounter += 1
    }
    val roundedTotalSimIndex = (Math.round(totalSimIndex*
      SimilaritySearch.roundToTheNearestHundredth))/SimilaritySearch.roundToTheNearestHundredth
    // The "${sumIndex}" text is a plain literal, not an interpolation; the total travels in params
    // under that name.
    displayStringItems += Serialization.write(Map(
      "messageCode" -> s"SS_89998",
      "message" -> Serialization.write(Array(
        "",
        colNameTotal,
        "${sumIndex}"
      )),
      "params" -> Map(
        "sumIndex" -> roundedTotalSimIndex.toString
      ),
      "style" -> "<tr><td style='text-align:center;'></td>\r\n          |<td style='text-align:center;'></td>\r\n          |<td style='text-align:right;'></td></tr>".stripMargin
    ))
    // Closes this table itself, unlike the summary sections.
    displayStringItems += Serialization.write(Map(
      "messageCode" -> "SS_89999",
      "message" -> " ",
      "params" -> Map(),
      "style" -> "</table>"
    ))
    displayStringItems
  }

  /**
   * Gives the header as id, rank, index, matching the row cell order; Both adds no rank column,
   * leaving two names.
   */
  private def getColumnNamesToDisplay(similarityType: SimilarityParameter, matchMethodType: MatchMethod): Array[String] = {
    val columnNames = new ArrayBuffer[String](3)
    columnNames += colNameSearchId
    similarityType match {
      case SimilarityParameter.MostSimilar => columnNames += colNameSimRank
      case SimilarityParameter.LeastSimilar => columnNames += colNameDisSimRank
      case SimilarityParameter.Both =>
    }
    matchMethodType match {
      case MatchMethod.AttributeValues => columnNames += colNameSimIndex
      case MatchMethod.AttributeProfiles => columnNames += colNameCosSimIndex
    }
    columnNames.toArray
  }

  /**
   * Returns up to kResults rows with the smallest rank values, each reduced to the values of
   * displayFields.
   */
  private def getFilteredFinalDisplayResults(resultFeatureRDD: FeatureRDD,
                                             displayFields: Seq[String],
                                             kResults: Int): Array[Array[Any]] = {

    // Descending order of the rank value
    def ordering(index: Int): Ordering[Feature] = {
      // Reversing the rank ordering makes top pick the lowest rank values, not the highest.
      Ordering.by((f: Feature) => f(index).asInstanceOf[Long]).reverse
    }

    // The last display field is the rank, as built by getTop50PortalDisplayRecords.
    val attrIndexes = resultFeatureRDD.featureSchema.attributeIndexes(displayFields)
    val rankIndex = attrIndexes.last

    // Keeps only rows whose first attribute equals SimilaritySearch.SearchFieldDefaultValue and
    // that have a rank; unranked rows would fail the Long cast below.
    val filteredResultRDD = resultFeatureRDD
      .filter(f => f(0) == SimilaritySearch.SearchFieldDefaultValue)
      .filter(f => f(rankIndex) != null)

    // With the reversed ordering, top returns the smallest ranks in ascending order: ranks 3, 1, 2
    // with kResults 2 give the rows ranked 1 then 2.
    val filteredResults = filteredResultRDD.sortBy(f => f(rankIndex).asInstanceOf[Long]).top(kResults)(ordering(rankIndex))

    // Any result row that is not a FeatureWithID fails with MatchError.
    filteredResults map {
      case rowWithId: FeatureWithID => getFormattedFinalDisplayResults(rowWithId, attrIndexes)
    }
  }

  /**
   * Copies the row's values at the given indexes, keeping the order of indexes.
   */
  private def getFormattedFinalDisplayResults(row: FeatureWithTransientID,
                                              indexes: Seq[Int]): Array[Any] = {
    val selectedFields = new mutable.ArrayBuffer[Any](3)
    for (index <- indexes) selectedFields += row(index)
    selectedFields.toArray
  }

}
