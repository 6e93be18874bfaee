/*
 * Aggregates point features into either a square or hexagonal bin mesh or a supplied polygon
 * layer, computing summary statistics per group. execute accepts exactly one of a bin size or a
 * polygon layer and dispatches to the matching path. It stores that path's result, with a default
 * record-count renderer, as the output. Both paths can also split groups by an optional time
 * cycle, re-expressed against the points' time reference when the layer has one.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.gp.ClientMessages._
import com.esri.arcgis.gae.gp.fn.BinType._
import com.esri.arcgis.gae.op.join.WrapFeatureJoin
import com.esri.arcgis.gae.rdd.{BinnedFeatureRDD, FeatureRDD}
import com.esri.arcgis.gae.relate
import com.esri.arcgis.st.bins.Binner
import com.esri.arcgis.st.bins.mesh.{GridMesh, HexMesh}
import com.esri.arcgis.st.geometry.GeometryType._
import com.esri.arcgis.st.geometry.Distance
import com.esri.arcgis.st.spark.join._
import com.esri.arcgis.st.stats.SummaryStatistic
import com.esri.arcgis.st.time.{TimeCycle, TimeReference, TimeType}

/**
  * Analyzes a point layer and aggregates it into either bins or polygons.
  */
object FnAggregatePoints extends GAFunction {
  val name = "AggregatePoints"
  val description = "Aggregate Points"
  val category = "Analysis"

  /**
   * Optional; when given, it also restricts the input points to instant time, through the domain
   * check on pInputPoints.
   */
  val pTimeStep = InputParam[TimeCycle]("timeStep", "Time Step", false)

  val pInputPoints = InputParam[FeatureRDD]("pointLayer", "Input Points", true)
    .domainGeometryTypes(Point)
    .domainTimeTypesIfDefined(pTimeStep, TimeType.Instant)

  val pInputPolygons = InputParam[FeatureRDD]("polygonLayer", "Input Polygons", false)
    .domainGeometryTypes(Polygon)

  val pBinSize = InputParam[Distance]("binSize", "Bin Size", false)
    .domainBinSize

  val pBinType = InputParam[BinType]("binType", "Output Bin Type", false)

  val pSummaryStats = InputParam[Seq[SummaryStatistic]]("summaryFields", "Summary Statistics", false)
    .domainFieldsExistInInput(pInputPoints)

  val pOutputFeatures = OutputParam[FeatureRDD]("output", "Output Features")

  val parameters = Seq(pInputPoints, pBinType, pBinSize, pInputPolygons,
    pTimeStep, pSummaryStats, pOutputFeatures)

  def execute(implicit ctx: GAFunctionContext, args: GAFunctionArgs): Unit = {
    val aggregateIntoBins = args(pBinSize).isDefined
    val aggregateIntoPolygons = args(pInputPolygons).isDefined

    // Giving both inputs is rejected here, and giving neither is rejected by the final else below.
    if (aggregateIntoBins && aggregateIntoPolygons) throw EITHER_FIELD_ONCE(pBinSize.name, pInputPolygons.name).asException
    val result = if (aggregateIntoPolygons) aggregatePointsIntoPolygons
    else if (aggregateIntoBins) aggregatePointsIntoBins
    else throw EITHER_FIELD_REQUIRED(pBinSize.name, pInputPolygons.name).asException

    args(pOutputFeatures) = FunctionUtil.addDefaultRendererForRecordCount(result)
  }

  def aggregatePointsIntoBins(implicit ctx: GAFunctionContext, args: GAFunctionArgs): FeatureRDD = {
    val distanceInterval = args.required(pBinSize)
    val features = FunctionUtil.ensureProjectedForBinGeneration(args.required(pInputPoints))
    val timeStep = args(pTimeStep).map(ts => {
      val reference = features.metadata.timeReference
        .map(ts.reference.getProjected(_, TimeReference.UTC))
        .getOrElse(ts.reference)
      // The step is kept as given, while the repeat and the resolved reference become explicit
      // Some values.
      TimeCycle(ts.step, Some(ts.repeat), Some(reference))
    })
    val summaryStatistics = FunctionUtil.getSummaryStatisticsOrDefault(args(pSummaryStats), features.featureSchema)
    // Square bins are used when no bin type is supplied.
    val binType = args(pBinType).getOrElse(Square)
    val binSizeDouble = distanceInterval.convertTo(features.metadata.sref)
    val mesh = binType match {
      case Square => GridMesh(binSizeDouble)
      // For hexagons, the bin size is taken as the hexagon height.
      case Hexagon => HexMesh.withHeight(binSizeDouble)
    }
    val binned = new BinnedFeatureRDD(features, Binner(Some(mesh), timeStep))
    binned.summarize(summaryStatistics)
  }

  def aggregatePointsIntoPolygons(implicit ctx: GAFunctionContext, args: GAFunctionArgs): FeatureRDD = {
    val points = args.required(pInputPoints)
    val polygons = args.required(pInputPolygons)
    // Polygons are the left side and points the right, so each polygon is paired with the points
    // it contains.
    val featureJoin = WrapFeatureJoin(polygons, points,
      FeatureRelationship(Some(relate.xy.contains)))
    val summaryStatistics = FunctionUtil.getSummaryStatisticsOrDefault(args(pSummaryStats), points.featureSchema)

    val timeStep = args(pTimeStep)
    val summarized = if (timeStep.isDefined) {
      // A time step needs time-enabled points, so a layer without a time type fails here.
      if (points.metadata.timeType.isEmpty) throw TIME_REQUIRED(pInputPoints.description.displayName).asException
      val timeStepMapped = timeStep.map(ts => {
        val reference = points.metadata.timeReference
          .map(ts.reference.getProjected(_, TimeReference.UTC))
          .getOrElse(ts.reference)
        TimeCycle(ts.step, Some(ts.repeat), Some(reference))
      }).get
      // Pairs are grouped per polygon and split into one panel per time step before summarizing.
      featureJoin.group().panelize(timeStepMapped).summarize(summaryStatistics)
    } else featureJoin.summarize(summaryStatistics)
    summarized
  }
}
