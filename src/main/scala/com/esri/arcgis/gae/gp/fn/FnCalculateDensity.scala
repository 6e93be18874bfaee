/*
 * Computes point density over square or hexagonal bins, optionally per time step, for a projected
 * point dataset. execute reads and checks the arguments, builds a record-count statistic plus one
 * sum per population field, and hands them to either a uniform-neighborhood density or a kernel
 * density, depending on the weight choice. The result's attribute columns are then renamed by
 * position to match those statistics and published as the output parameter with a default
 * renderer.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.gp.ClientMessages
import com.esri.arcgis.gae.op.density.{KernelDensity, PointDensity}
import com.esri.arcgis.gae.rdd.{FeatureMetadata, FeatureRDD}
import com.esri.arcgis.gae.util.GPUtil
import com.esri.arcgis.st.bins.mesh.{GridMesh, HexMesh, MeshNeighborhood}
import com.esri.arcgis.st.geometry.{Distance, GeometryType}
import com.esri.arcgis.st.stats.{Statistic, SummaryStatistic}
import com.esri.arcgis.st.time.{TimeCycle, TimeType}

object FnCalculateDensity extends GAFunction {

  /**
   * Weighting choice: Uniform uses PointDensity over a circular center-to-center bin neighborhood,
   * and Kernel delegates to KernelDensity.
   */
  sealed trait Weight extends ParamEnumeration
  object Weight extends ParamEnumeration.Companion[Weight] {
    case object Uniform extends Weight
    case object Kernel extends Weight
    override def values: Seq[Weight] = Seq(Uniform, Kernel)
  }

  val name: String = "CalculateDensity"
  val description: String = "Calculate Density"
  val category: String = "Analysis"

  // tool parameters
  val pTimeStep = InputParam[TimeCycle]("timeStep", "Time Step", required = false)

  /**
   * Only point geometry is accepted, and when a time step is supplied the input's time type is
   * restricted to instants.
   */
  val pInFeatures: InputParam[FeatureRDD] = InputParam[FeatureRDD]("inputLayer", "Input Points", required = true)
    .domainGeometryTypes(GeometryType.Point)
    .domainTimeTypesIfDefined(pTimeStep, TimeType.Instant)

  val pPopulationFields = InputParam[Seq[String]]("fields", "Population Field", required = false)

  val pBinSize: InputParam[Distance] = InputParam[Distance]("binSize", "Output Bin Size", required = true)
    .domainBinSize

  val pBinType = InputParam[BinType]("binType", "Output Bin Type", required = true)
    .withDefault(BinType.Square)

  val pWeight = InputParam[Weight]("weight", "Weight", required = true)
    .withDefault(Weight.Uniform)

  val pRadius = InputParam[Distance]("radius", "Radius", required = true)
    .domainSearchDistance("radius")

  val pAreaUnitScaleFactor = InputParam[AreaUnit]("areaUnits", "Area Unit Scale Factor")
    .withDefault(AreaUnit.SquareKilometers)

  val pOutputFeatures = OutputParam[FeatureRDD]("output", "Output Features")

  val parameters: Seq[Param[_]] = Seq(
    pInFeatures,
    pPopulationFields,
    pWeight,
    pBinType,
    pBinSize,
    pTimeStep,
    pRadius,
    pAreaUnitScaleFactor,
    pOutputFeatures
  )

  def execute(implicit ctx: GAFunctionContext, args: GAFunctionArgs): Unit = {

    val cellSize: Distance = args.required(pBinSize)

    // Reprojection happens first, so the field and projection checks below run against the
    // projected metadata.
    val features: FeatureRDD = FunctionUtil.ensureProjectedForBinGeneration(args.required(pInFeatures))

    val populationFields = args(pPopulationFields).getOrElse(Nil)
    // The fields are checked in order, and the first missing one throws an error naming only that
    // field.
    populationFields.foreach { field =>
      if (GPUtil.fieldIndex(features.metadata.schema, field) < 0)
        throw ClientMessages.FIELDS_NOT_IN_DATASET(Seq(field)).asException
    }

    // Fails when the dataset has no spatial reference or its units are not linear, because bin
    // size and radius are converted into those units below.
    if (!features.metadata.sref.exists(Distance.isLinear)) {
      throw ClientMessages.DATASET_NOT_PROJECTED(pInFeatures.name).asException
    }

    val radius: Distance = args.required(pRadius)

    val areaUnit: Option[Int] = args(pAreaUnitScaleFactor).flatMap(_.geometryUnit)

    val timeStep: Option[TimeCycle] = args(pTimeStep)

    // record count statistic
    val statistic = SummaryStatistic(Statistic.RecordCount, null)
    // Order matters: record count comes first, then one sum per field in the given order. For
    // example, fields Seq("pop") gives columns density and density_pop.
    val popStats = statistic +: populationFields.map { fieldName => SummaryStatistic(Statistic.Sum, fieldName) }

    val weight = args(pWeight).getOrElse(Weight.Uniform)
    val binType = args(pBinType).getOrElse(BinType.Square)
    // Bin size and radius become plain numbers in the dataset's spatial reference units.
    val cellSizeDouble = cellSize.convertTo(features.metadata.sref)
    val radiusDouble = radius.convertTo(features.metadata.sref)
    val resultFeatures = weight match {
      case Weight.Uniform =>
        val mesh = binType match {
          case BinType.Square => GridMesh(cellSizeDouble)
          case BinType.Hexagon => HexMesh.withHeight(cellSizeDouble)
        }
        val neighborhoodDefinition = MeshNeighborhood.circleCenterToCenter(cellRadius = radiusDouble)
        PointDensity(features, mesh, timeStep, neighborhoodDefinition, popStats, areaUnit)
      case Weight.Kernel =>
        import com.esri.arcgis.st.spark.density._
        val mesh = binType match {
          case BinType.Square => new SquareDensityMesh(cellSizeDouble, cellSizeDouble, features.featureSchema.sref.orNull)
          // the hexagon mesh is sized by its side length, derived from the bin height
          case BinType.Hexagon => new HexDensityMesh(cellSizeDouble / math.sqrt(3.0), features.featureSchema.sref.orNull)
        }
        // Unlike the uniform branch, KernelDensity receives the original Distance radius rather
        // than the converted number.
        KernelDensity(features, mesh, timeStep, radius, popStats, areaUnit)
    }

    // rename the density attributes after the count and statistic fields specified
    val newAttributes = popStats.zip(resultFeatures.featureSchema.attributes).map { case (statistic, fieldSchema) =>
      statistic match {
        case SummaryStatistic(Statistic.RecordCount, _, _, _) => fieldSchema.copy(name = "density") // constant ArcGIS name for Count
        case SummaryStatistic(_, fieldName, _, _) => fieldSchema.copy(name = "density_" + fieldName)
      }
    }

    val newSchema = resultFeatures.featureSchema.copy(attributes = newAttributes)
    // The renamed schema becomes new metadata wrapped around the same result data.
    args.update(pOutputFeatures, FunctionUtil.addDefaultRendererForRecordCount(
      FeatureRDD(resultFeatures.gaContext, resultFeatures, FeatureMetadata.fromFeatureSchema(newSchema))))
  }
}
