/*
 * Summarizes the attributes and shapes of one feature layer within either given summary polygons
 * or generated bins. Execution reads the arguments and fills in defaults, then checks the rules
 * that span parameters: the group-by needs, the shape unit against the geometry type, and the
 * group-by field type. It then builds a features operator or a bins operator, depending on which
 * of the two target inputs is supplied. The summarized result gets a default count renderer, and a
 * group-by table is written only when a group-by field was given.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.gp.ClientMessages._
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.st.op.ValidationUtil
import com.esri.arcgis.st._
import com.esri.arcgis.st.bins.mesh.UniformMesh
import com.esri.arcgis.st.geometry.{Distance, GeometryType}
import com.esri.arcgis.st.spark.aggregations.{OperatorSummarizeWithin, OperatorSummarizeWithinBins, OperatorSummarizeWithinFeatures}
import com.esri.arcgis.st.stats.{Statistic, SummaryStatistic}

object FnSummarizeWithin extends GAFunction {
  val name = "SummarizeWithin"
  val description = "Summarize Within"
  val category = "Analysis"

  sealed trait SummarizeTarget
  case class Features(features: FeatureRDD) extends SummarizeTarget
  case class Bins(mesh: UniformMesh) extends SummarizeTarget

  val pSummaryPolygons = InputParam[FeatureRDD]("summaryPolygons", "Summary Polygons Layer")
    .domainGeometryTypes(GeometryType.Polygon)
  val pBinType = InputParam[BinType]("binType", "Output Bin Type")
  val pBinSize = InputParam[Distance]("binSize", "Output Bin Size")
    .domainBinSize
  val pSummarizedLayer = InputParam[FeatureRDD]("summarizedLayer", "Layer To Summarize", required = true)
    .domainAnyGeometryRequired
  val pSummaryStats = InputParam[Seq[SummaryStatistic]]("standardSummaryFields", "Unweighted Summary Statistics")
    .domainFieldsExistInInput(pSummarizedLayer)
  val pWeightedStats = InputParam[Seq[SummaryStatistic]]("weightedSummaryFields", "Proportional Summary Statistics")
    .domainFieldsExistInInput(pSummarizedLayer)
  val pSumShape = InputParam[Boolean]("sumShape", "Summarize Shape").withDefault(true)
  val pShapeUnit = InputParam[ShapeUnit]("shapeUnits", "Shape Measure Output Unit")
  val pGroupByField = InputParam[String]("groupByField", "Group By Field")
  val pMinorityMajority = InputParam[Boolean]("minorityMajority", "Minority/Majority").withDefault(false)
  val pPercentShape = InputParam[Boolean]("percentShape", "Percent Shape").withDefault(false)
  val pLayerOutput = OutputParam[LayerOutput]("output", "Output Features")
  val pGroupByOutput = OutputParam[LayerOutput]("groupBySummary", "Group By Summary")
    .asAdditionalLayer
  val parameters = Seq(
    pSummaryPolygons,
    pBinType,
    pBinSize,
    pSummarizedLayer,
    pSummaryStats,
    pWeightedStats,
    pSumShape,
    pShapeUnit,
    pGroupByField,
    pMinorityMajority,
    pPercentShape,
    pLayerOutput,
    pGroupByOutput
  )

  def execute(implicit ctx: GAFunctionContext, args: GAFunctionArgs): Unit = {
    val joinFeatures = args.required(pSummarizedLayer)
    val joinGeomType = joinFeatures.featureSchema.geometryType.getOrElse(GeometryType.Unknown)
    // Time stepping is always off, so neither operator is built with a time step.
    val timeStep = None
    // Falls back to the same value declared by withDefault on pSumShape.
    val sumShape = args(pSumShape).getOrElse(true)
    // The unit is None when no unit was given and also when the given unit has no geometryUnit.
    val shapeUnit = args(pShapeUnit).flatMap(_.geometryUnit)
    val groupByField = args(pGroupByField)
    val minorityMajority = args(pMinorityMajority).getOrElse(false)
    val percentShape = args(pPercentShape).getOrElse(false)

    // Minority/majority and percent shape both rely on a group-by field, so either flag without
    // one fails before any work starts.
    if (minorityMajority && groupByField.isEmpty)
      throw FIELD_REQUIRED_IF(pGroupByField.name, pMinorityMajority.name).asException
    if (percentShape && groupByField.isEmpty)
      throw FIELD_REQUIRED_IF(pGroupByField.name, pPercentShape.name).asException

    val standardStatistics = FunctionUtil.getSummaryStatisticsOrDefault(
      args(pSummaryStats),
      joinFeatures.featureSchema)
    // weighted summary fields can be empty for point features
    val weightedStatistics = if (joinFeatures.featureSchema.geometryType.contains(GeometryType.Point)) {
      // The test is on the schema's declared type, so a layer with no declared geometry type still
      // gets weighted statistics.
      Nil
    } else {
      args(pWeightedStats) match {
        // Unlike the standard statistics, weighted statistics are built without a prepended count.
        case Some(wtStats) => FunctionUtil.getSummaryStatisticsOrDefault(
          Some(wtStats),
          joinFeatures.featureSchema,
          prependCount = false)
        case None =>
          // With no weighted fields given, every numeric attribute gets the default statistics
          // minus sample variance and sample standard deviation.
          val defaultSummaryFields = joinFeatures.featureSchema.attributes
            .filter(x => x.dataType.isInstanceOf[NumericDataType])
          SummaryStatistic.getDefaults(defaultSummaryFields).filterNot(aStat => {
            List(Statistic.SampleVariance, Statistic.SampleStandardDeviation).contains(aStat.statistic)
          })
      }
    }

    shapeUnit.foreach { anUnit =>
      // An unit whose isArea is undefined counts as linear, so a polygon layer given such a unit
      // is rejected.
      val isAreaUnit = args(pShapeUnit).flatMap(_.isArea).getOrElse(false)
      // The unit name is used only in the error and warning messages below.
      val unitName = OperatorSummarizeWithin.unitString(Some(anUnit), null, GeometryType.Unknown)
      // For example, a polygon layer with a linear unit throws, a polyline layer with an area unit
      // throws, and a point layer only warns. Every other combination passes.
      joinGeomType match {
        case GeometryType.Polygon if !isAreaUnit =>
          throw INVALID_SHAPE_UNIT(unitName, joinGeomType.toString).asException
        case GeometryType.Polyline if isAreaUnit =>
          throw INVALID_SHAPE_UNIT(unitName, joinGeomType.toString).asException
        case GeometryType.Point =>
          ctx.warn(INVALID_SHAPE_UNIT(unitName, joinGeomType.toString))
        case _ =>
      }
    }

    groupByField foreach { field =>
      // Existence is checked first, so a missing field gets its own error rather than a type
      // error.
      FunctionUtil.assertFieldsExist(joinFeatures.featureSchema, Seq(field))
      try {
        ValidationUtil.requireFieldType(
          joinFeatures.featureSchema,
          field,
          Seq(AttributeDataType.String, AttributeDataType.Int8, AttributeDataType.Int16,
            AttributeDataType.Int32, AttributeDataType.Int64, AttributeDataType.Date)
        )
      } catch {
        // Rethrows as the group-by message and keeps the original exception as its cause.
        case e: FieldTypeRequiredException =>
          throw SW_INVALID_GROUPBY_TYPE.asException(e)
      }
    }

    // Left means summary polygons were supplied and Right means a bin size was supplied.
    val (op, inputs) = args.eitherRequired(pSummaryPolygons, pBinSize) match {
      case Left(targetFeatures) =>
        val op = new OperatorSummarizeWithinFeatures(
          targetFeatures.featureSchema, joinFeatures.featureSchema,
          standardStatistics, weightedStatistics,
          timeStep, sumShape, shapeUnit,
          groupByField, minorityMajority, percentShape
        )
        (op, Seq(targetFeatures, joinFeatures))

      case Right(binSize) =>
        // The projected copy only supplies the schema for the bins operator.
        val projectedFeatures = FunctionUtil.ensureProjectedForBinGeneration(joinFeatures)
        // The bin type is required only on the bin path.
        val binType = args.required(pBinType).baseType
        val op = new OperatorSummarizeWithinBins(
          projectedFeatures.featureSchema, standardStatistics, weightedStatistics,
          binType, binSize, timeStep, sumShape, shapeUnit,
          groupByField, minorityMajority, percentShape
        )
        // pass un-projected features
        (op, Seq(joinFeatures))
    }

    val output = op.execute(inputs: _*)
    val summarizedResult = output.get(op.SummarizedOutput)
    // The renderer is keyed on the record count of each summarized feature.
    val defaultLayer = FunctionUtil.addDefaultRendererForRecordCount(summarizedResult)
    args.update(pLayerOutput, LayerOutput(defaultLayer))

    // Without a group-by field, the additional output is never set.
    if (groupByField.isDefined)
      args.update(pGroupByOutput, LayerOutput(output.get(op.GroupByOutput), Some("groupBySummary")))
  }
}
