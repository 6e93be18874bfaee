// Stand-in for the analytics engine's similarity search (com.esri.arcgis.gae.op.similaritysearch).
package com.esri.arcgis.gae.op.similaritysearch

import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.st.geometry.{Geometry, GeometryType}
import com.esri.arcgis.st.stats.{Statistic, SummaryStatisticAccumulator}
import com.esri.arcgis.st._
import com.esri.core.geometry.{Envelope2D, Point}

import scala.collection.immutable.ListMap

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
 * attributes of interest over the reference features and over the candidates with the reference
 * feature, the reference feature, whether it is an average of several, and how many candidates
 * were kept.
 */
case class SimilaritySearchResult(featureRdd: FeatureRDD,
                                  inputFeaturesSummary: Map[String, SummaryStatsDescription],
                                  combinedAttrOfInterestSummary: Map[String, SummaryStatsDescription],
                                  InputFeature: SearchReferenceFeature,
                                  inputFeatureAveraged: Boolean,
                                  haveResultsCount: Int)

/**
 * Ranks candidate features by their similarity to reference features. The attributes of interest
 * are standardized (z-scores over the candidates and the reference feature); by attribute values
 * the similarity index is the sum of squared differences of the z-scores (smaller is more
 * similar), by attribute profiles the cosine of the z-score vectors (larger is more similar).
 */
object SimilaritySearch {

  /** The most results a search returns. */
  val maxSimilarityResultLimit: Int = 10000

  /**
   * Output field names: whether a row is a candidate or a reference (first field), the search id,
   * the similarity index (values and cosine), the ranks, and the rank the renderer reads (last
   * field: most similar positive, least similar negative, references 0).
   */
  val SearchTypeField: String = "SEARCH_TYPE"
  val SearchIdField: String = "SEARCH_ID"
  val SimIndexField: String = "SIMINDEX"
  val CosSimIndexField: String = "COSSIMINDEX"
  val SimRankField: String = "SIMRANK"
  val DisSimRankField: String = "DSIMRANK"
  val LabelRankField: String = "LABELRANK"

  /** The search type of the candidate rows; reference rows carry [[ReferenceValue]]. */
  val SearchFieldDefaultValue: String = "CANDIDATE"
  val ReferenceValue: String = "REFERENCE"

  /** Factor for rounding to two decimals: `round(x * f) / f`. */
  val roundToTheNearestHundredth: Double = 100.0

  /**
   * Ranks `candidates` by similarity of `attributes` to the (averaged) `reference` features and keeps
   * `numResults` of the `similarity` asked for (for Both, that many at each end, or the candidates
   * split in halves when there are fewer), with the candidates' `appendFields` appended. Features
   * with a null attribute of interest take no part.
   */
  def computeSimilaritySearch(reference: FeatureRDD, candidates: FeatureRDD, attributes: Seq[String],
                              similarity: SimilarityParameter, matchMethod: MatchMethod, numResults: Int,
                              appendFields: Option[Seq[String]]): SimilaritySearchResult = {
    val refSchema = reference.featureSchema
    val candSchema = candidates.featureSchema
    if (attributes.isEmpty) throw new EmptyAttributeOfInterest
    if (attributes.map(_.toLowerCase).distinct.size != attributes.size) throw new DuplicateAttributes
    val refIdx = attributes.map(refSchema.attributeIndex).toArray
    val candIdx = attributes.map(candSchema.attributeIndex).toArray
    if ((refIdx ++ candIdx).contains(-1)) throw new AttributeExistBothSchema
    if ((refIdx.map(refSchema.attributes(_)) ++ candIdx.map(candSchema.attributes(_)))
      .exists(!_.dataType.isInstanceOf[NumericDataType])) throw new SelectedFieldTypeRequired
    if (matchMethod == MatchMethod.AttributeProfiles && attributes.size < 2) throw new RequireAtLeastTwoAttributeOfInterest
    if (numResults <= 0) throw new EmptyNumberOfResults

    // The reference features, in the candidates' spatial reference, with their values.
    val refInCandSR = (refSchema.sref, candSchema.sref) match {
      case (Some(from), Some(to)) if from != to => reference.project(to)
      case _ => reference
    }
    val refRows: Array[(Feature, Array[Double])] = refInCandSR.flatMap(f => valuesOf(f, refIdx).map(v => (f, v)).toList).collect()
    if (refRows.isEmpty) throw new AtLeastOneReferenceFeature
    val target: Array[Double] = attributes.indices.map(i => refRows.map(_._2(i)).sum / refRows.length).toArray

    val scorable = candidates.zipWithIndex.flatMap { case (f, i) => valuesOf(f, candIdx).map(v => (i.toInt + 1, f, v)).toList }
      .persist()
    val n = scorable.count()
    if (n < 2) {
      scorable.unpersist()
      throw new AtLeastTwoCandidates
    }

    // Statistics of the attributes over the candidates and the reference feature.
    val valueSchema = FeatureSchema(attributes.map(Attribute(_, AttributeDataType.Float64)), None, None)
    val combined = describe(attributes, valueSchema,
      scorable.map(r => new Feature(r._3.toArray[Any], null, null)).aggregate(accumulators(attributes, valueSchema))(
        (accs, f) => { accs.foreach(_.foreach(_.add(f))); accs },
        (a, b) => { a.zip(b).foreach { case (x, y) => x.zip(y).foreach { case (p, q) => p.merge(q) } }; a }),
      new Feature(target.toArray[Any], null, null))
    val inputSummary = describe(attributes, valueSchema, accumulators(attributes, valueSchema),
      refRows.map(r => new Feature(r._2.toArray[Any], null, null)): _*)
    combined.find(s => !(s._2.populationStandardDeviation > 0)).foreach { case (name, _) =>
      scorable.unpersist()
      throw new LackSufficientVariation(name)
    }

    // Scores and positions from the most to the least similar.
    val means: Array[Double] = combined.values.map(_.mean).toArray
    val sds: Array[Double] = combined.values.map(_.populationStandardDeviation).toArray
    val zTarget: Array[Double] = target.indices.map(i => (target(i) - means(i)) / sds(i)).toArray
    val byValues = matchMethod == MatchMethod.AttributeValues
    val ordered = scorable.map { case (id, f, v) =>
      val z = v.indices.map(i => (v(i) - means(i)) / sds(i))
      val index =
        if (byValues) z.indices.map(i => math.pow(z(i) - zTarget(i), 2)).sum
        else {
          val norms = math.sqrt(z.map(x => x * x).sum) * math.sqrt(zTarget.map(x => x * x).sum)
          if (norms == 0) 0.0 else z.indices.map(i => z(i) * zTarget(i)).sum / norms
        }
      (id, f, index)
    }.sortBy(r => (if (byValues) r._3 else -r._3, r._1)).zipWithIndex

    val k = math.min(numResults.toLong, n)
    val (mostCount, leastCount) = similarity match {
      case SimilarityParameter.MostSimilar => (k, 0L)
      case SimilarityParameter.LeastSimilar => (0L, k)
      case SimilarityParameter.Both => if (n >= 2L * numResults) (numResults.toLong, numResults.toLong) else ((n + 1) / 2, n / 2)
    }

    // The output schema: search type, id, index, ranks, appended fields, label rank.
    val appendIdx = appendFields.getOrElse(Nil).map { name =>
      val i = candSchema.attributeIndex(name)
      if (i < 0) throw new MissingFieldsException(Seq(name))
      i
    }.distinct
    val rankFields = similarity match {
      case SimilarityParameter.MostSimilar => Seq(SimRankField)
      case SimilarityParameter.LeastSimilar => Seq(DisSimRankField)
      case SimilarityParameter.Both => Seq(SimRankField, DisSimRankField)
    }
    val fixed = Seq(Attribute(SearchTypeField, AttributeDataType.String), Attribute(SearchIdField, AttributeDataType.Int32),
      Attribute(if (byValues) SimIndexField else CosSimIndexField, AttributeDataType.Float64)) ++
      rankFields.map(Attribute(_, AttributeDataType.Int64))
    val appended = appendIdx.foldLeft(Seq.empty[Attribute]) { (done, i) =>
      val taken = FeatureSchema(fixed ++ done :+ Attribute(LabelRankField, AttributeDataType.Int64), None, None)
      done :+ candSchema.attributes(i).copy(name = taken.findUniqueName(candSchema.attributes(i).name), tags = Set.empty)
    }
    val outSchema = FeatureSchema(fixed ++ appended :+ Attribute(LabelRankField, AttributeDataType.Int64),
      candSchema.geometry, None)

    val candidateRows = ordered.flatMap { case ((id, f, index), p) =>
      val most = if (p < mostCount) Some(p + 1) else None
      val least = if (p >= n - leastCount) Some(n - p) else None
      if (most.isEmpty && least.isEmpty) None
      else {
        val ranks: Seq[Any] = similarity match {
          case SimilarityParameter.MostSimilar => Seq(most.get)
          case SimilarityParameter.LeastSimilar => Seq(least.get)
          case SimilarityParameter.Both => Seq(most.getOrElse(null), least.getOrElse(null))
        }
        val label = most.getOrElse(-least.get)
        val values = Seq[Any](SearchFieldDefaultValue, id, index) ++ ranks ++ appendIdx.map(f(_)) :+ label
        Some(new FeatureWithID(id.toLong, values.toArray, f.geometry, null))
      }
    }
    val refAppendIdx = appendIdx.map { i =>
      val a = candSchema.attributes(i)
      val j = refSchema.attributeIndex(a.name)
      if (j >= 0 && refSchema.attributes(j).dataType == a.dataType) j else -1
    }
    val rankNulls = Seq.fill[Any](rankFields.size)(null)
    val referenceRows = refRows.zipWithIndex.map { case ((f, _), i) =>
      val values = Seq[Any](ReferenceValue, i + 1, null) ++ rankNulls ++ refAppendIdx.map(j => if (j < 0) null else f(j)) :+ 0L
      new FeatureWithID(n + i + 1, values.toArray, referenceGeometry(f.geometry, candSchema.geometryType), null): Feature
    }
    val rows = candidateRows.map(f => f: Feature).union(candidates.sparkContext.parallelize(referenceRows, 1))

    SimilaritySearchResult(FeatureRDD(candidates.gaContext, rows, outSchema), inputSummary, combined,
      SearchReferenceFeature(attributes, target.toSeq), refRows.length > 1, (mostCount + leastCount).toInt)
  }

  /** The values at `indexes` as numbers, or None when one is null or not a number. */
  private def valuesOf(f: Feature, indexes: Array[Int]): Option[Array[Double]] = {
    val values = indexes.map(f(_))
    if (values.forall(_.isInstanceOf[Number])) Some(values.map(_.asInstanceOf[Number].doubleValue)) else None
  }

  private val described = Seq(Statistic.Min, Statistic.Max, Statistic.Mean, Statistic.SampleVariance, Statistic.Count)

  /** Per attribute, accumulators of its min, max, mean, variance and count. */
  private def accumulators(attributes: Seq[String], schema: FeatureSchema): Array[Array[SummaryStatisticAccumulator]] =
    attributes.map(a => described.map(_.on(a).createAccumulator(schema)).toArray).toArray

  /** The accumulators with `more` features added, as descriptions by attribute (in order). */
  private def describe(attributes: Seq[String], schema: FeatureSchema, accs: Array[Array[SummaryStatisticAccumulator]],
                       more: Feature*): ListMap[String, SummaryStatsDescription] = {
    more.foreach(f => accs.foreach(_.foreach(_.add(f))))
    ListMap(attributes.zip(accs).map { case (name, a) =>
      val Seq(min, max, mean, variance, count) = a.toSeq.map(_.getResult)
      val records = count.asInstanceOf[Long]
      val sampleVariance = variance.asInstanceOf[Double]
      val sd = if (records < 2) 0.0 else math.sqrt(sampleVariance * (records - 1) / records)
      name -> SummaryStatsDescription(min.asInstanceOf[Double], max.asInstanceOf[Double], mean.asInstanceOf[Double], sd, records)
    }: _*)
  }

  /** A reference geometry as the output holds it: as is, a point at its centre for point output, else none. */
  private def referenceGeometry(g: Geometry, outType: Option[GeometryType]): Geometry =
    if (Geometry.isNullOrEmpty(g) || outType.isEmpty) null
    else if (outType.contains(g.getType)) g
    else if (outType.contains(GeometryType.Point)) {
      val env = new Envelope2D()
      g.queryEnvelope2D(env)
      new Point(env.getCenterX, env.getCenterY)
    }
    else null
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
