// Stand-in for the analytics engine's similarity search (com.esri.arcgis.gae.op.similaritysearch).
package com.esri.arcgis.gae.op.similaritysearch

import com.esri.arcgis.gae.rdd.FeatureRDD

/** Which candidates a search returns: the most similar, the least similar, or both. */
sealed trait SimilarityParameter extends Serializable

object SimilarityParameter {
  case object MostSimilar extends SimilarityParameter
  case object LeastSimilar extends SimilarityParameter
  case object Both extends SimilarityParameter
}

/** How similarity is measured: by standardized attribute values, or by attribute profiles (cosine). */
sealed trait MatchMethod extends Serializable

object MatchMethod {
  case object AttributeValues extends MatchMethod
  case object AttributeProfiles extends MatchMethod
}

/** Summary statistics of one attribute. */
case class SummaryStatsDescription(min: Double, max: Double, mean: Double, populationStandardDeviation: Double,
                                   recordCount: Long)

/** The reference feature the candidates are compared to (the average of several reference features). */
case class SearchReferenceFeature(attributeNames: Seq[String], values: Seq[Any]) {
  /** The values of the attributes of interest, in their order. */
  def attributesToSeq: Seq[Any] = values
}

/**
  * The result of a search: the ranked candidates (and the reference features), the summaries of the
  * attributes of interest over the reference features and over all features, the reference
  * feature, whether it is an average of several, and how many candidates were ranked.
  */
case class SimilaritySearchResult(featureRdd: FeatureRDD,
                                  inputFeaturesSummary: Map[String, SummaryStatsDescription],
                                  combinedAttrOfInterestSummary: Map[String, SummaryStatsDescription],
                                  InputFeature: SearchReferenceFeature,
                                  inputFeatureAveraged: Boolean,
                                  haveResultsCount: Int)

/** Ranks candidate features by their similarity to reference features. */
object SimilaritySearch {

  /** The most results a search returns. */
  val maxSimilarityResultLimit: Int = 10000

  /** Output field names: the search id, the similarity index (values and cosine), the ranks. */
  val SearchIdField: String = "SEARCH_ID"
  val SimIndexField: String = "SIMINDEX"
  val CosSimIndexField: String = "COSSIMINDEX"
  val SimRankField: String = "SIMRANK"
  val DisSimRankField: String = "DSIMRANK"

  /** The search id of the candidate rows (reference rows carry their own id). */
  val SearchFieldDefaultValue: String = "CANDIDATE"

  /** Factor for rounding to two decimals: `round(x * f) / f`. */
  val roundToTheNearestHundredth: Double = 100.0

  /**
    * Ranks `candidates` by similarity of `attributes` to the (averaged) `reference` features and keeps
    * `numResults` of the `similarity` asked for, with the candidates' `appendFields` appended.
    */
  def computeSimilaritySearch(reference: FeatureRDD, candidates: FeatureRDD, attributes: Seq[String],
                              similarity: SimilarityParameter, matchMethod: MatchMethod, numResults: Int,
                              appendFields: Option[Seq[String]]): SimilaritySearchResult =
    throw new UnsupportedOperationException("not done yet: SimilaritySearch")
}

/** Why a similarity search cannot run. */
sealed abstract class SimilaritySearchException(message: String) extends Exception(message)

class AtLeastOneReferenceFeature extends SimilaritySearchException("At least one reference feature is required")

class AtLeastTwoCandidates extends SimilaritySearchException("At least two candidate features are required")

class EmptyAttributeOfInterest extends SimilaritySearchException("No attribute of interest")

class RequireAtLeastTwoAttributeOfInterest extends SimilaritySearchException("Attribute profiles need at least two attributes")

class EmptyNumberOfResults extends SimilaritySearchException("No number of results")

class DuplicateAttributes extends SimilaritySearchException("Duplicate attributes of interest")

class AttributeExistBothSchema extends SimilaritySearchException("Attributes of interest must exist in both layers")

class SelectedFieldTypeRequired extends SimilaritySearchException("Attributes of interest must be numeric")

class LackSufficientVariation(val attribute: String) extends SimilaritySearchException(s"Attribute '$attribute' lacks variation")
