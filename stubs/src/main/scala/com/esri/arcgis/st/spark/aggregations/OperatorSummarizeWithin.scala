// Stand-in for the analytics engine's summarize-within operators (com.esri.arcgis.st.spark.aggregations).
package com.esri.arcgis.st.spark.aggregations

import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.st.FeatureSchema
import com.esri.arcgis.st.bins.BinType
import com.esri.arcgis.st.geometry.{Distance, GeometryType}
import com.esri.arcgis.st.stats.SummaryStatistic
import com.esri.arcgis.st.time.TimeCycle

/**
  * Summarizes the features within each summary polygon or bin: count, `standardStatistics`,
  * `weightedStatistics` by the share of length or area inside, the total shape in `shapeUnit` when
  * `sumShape`, and with `groupByField` a group-by table as a second output.
  */
abstract class OperatorSummarizeWithin(val standardStatistics: Seq[SummaryStatistic],
                                       val weightedStatistics: Seq[SummaryStatistic],
                                       val timeStep: Option[TimeCycle],
                                       val sumShape: Boolean,
                                       val shapeUnit: Option[Int],
                                       val groupByField: Option[String],
                                       val minorityMajority: Boolean,
                                       val percentShape: Boolean) extends Serializable {

  /** Key of the summarized polygons or bins. */
  val SummarizedOutput: OperatorSummarizeWithin.OutputKey = OperatorSummarizeWithin.OutputKey("summarized")

  /** Key of the group-by table. */
  val GroupByOutput: OperatorSummarizeWithin.OutputKey = OperatorSummarizeWithin.OutputKey("groupBy")

  def execute(inputs: FeatureRDD*): OperatorSummarizeWithin.Outputs
}

object OperatorSummarizeWithin {

  /** Names one output of the operator. */
  case class OutputKey(name: String)

  /** The operator's outputs by key. */
  class Outputs(outputs: Map[OutputKey, FeatureRDD]) {
    def get(key: OutputKey): FeatureRDD =
      outputs.getOrElse(key, throw new NoSuchElementException(s"No output '${key.name}'"))
  }

  private val unitNames = Map(
    9001 -> "Meters", 9036 -> "Kilometers", 9003 -> "Feet", 9096 -> "Yards", 9035 -> "Miles",
    109404 -> "SquareMeters", 109414 -> "SquareKilometers", 109406 -> "SquareFeet", 109442 -> "SquareYards",
    109413 -> "SquareMiles", 109403 -> "Acres", 109401 -> "Hectares")

  /**
    * The name of a linear or area unit code; without a unit, `defaultName`.
    */
  def unitString(unit: Option[Int], defaultName: String, geometryType: GeometryType): String = unit match {
    case Some(code) => unitNames.getOrElse(code, code.toString)
    case None => defaultName
  }
}

/**
  * Summarizes the summarized layer within each polygon of the target layer; `execute` takes the
  * target features, then the features to summarize.
  */
class OperatorSummarizeWithinFeatures(val targetSchema: FeatureSchema,
                                      val summarizedSchema: FeatureSchema,
                                      standardStatistics: Seq[SummaryStatistic],
                                      weightedStatistics: Seq[SummaryStatistic],
                                      timeStep: Option[TimeCycle],
                                      sumShape: Boolean,
                                      shapeUnit: Option[Int],
                                      groupByField: Option[String],
                                      minorityMajority: Boolean,
                                      percentShape: Boolean)
  extends OperatorSummarizeWithin(standardStatistics, weightedStatistics, timeStep, sumShape, shapeUnit,
    groupByField, minorityMajority, percentShape) {

  override def execute(inputs: FeatureRDD*): OperatorSummarizeWithin.Outputs =
    throw new UnsupportedOperationException("not done yet: OperatorSummarizeWithinFeatures")
}

/**
  * Summarizes the features within square or hexagon bins of `binSize`; `execute` takes the features
  * to summarize.
  */
class OperatorSummarizeWithinBins(val summarizedSchema: FeatureSchema,
                                  standardStatistics: Seq[SummaryStatistic],
                                  weightedStatistics: Seq[SummaryStatistic],
                                  val binType: BinType,
                                  val binSize: Distance,
                                  timeStep: Option[TimeCycle],
                                  sumShape: Boolean,
                                  shapeUnit: Option[Int],
                                  groupByField: Option[String],
                                  minorityMajority: Boolean,
                                  percentShape: Boolean)
  extends OperatorSummarizeWithin(standardStatistics, weightedStatistics, timeStep, sumShape, shapeUnit,
    groupByField, minorityMajority, percentShape) {

  override def execute(inputs: FeatureRDD*): OperatorSummarizeWithin.Outputs =
    throw new UnsupportedOperationException("not done yet: OperatorSummarizeWithinBins")
}
