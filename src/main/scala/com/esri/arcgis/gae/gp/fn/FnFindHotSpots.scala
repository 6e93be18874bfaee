/*
 * Runs a hot-spot analysis on point features. It validates the bin size, neighborhood distance and
 * optional time-step parameters, then counts points per grid bin, stacked per time step when a
 * step interval is given. A CubeProcessor then computes the Gi* z-score, p-value and bin for each
 * cell. While the processor works out global statistics, an event handler checks each count and
 * variance and warns or fails. The resulting features get fixed attribute names and a class-breaks
 * renderer on Gi_Bin, then are stored in the output parameter.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.gp.ClientMessages._
import com.esri.arcgis.gae.gp.renderer._
import com.esri.arcgis.gae.gp.result.ExtendedProperties
import com.esri.arcgis.gae.op.cube._
import com.esri.arcgis.gae.op.cube.calc.{HotspotGIStarCalculation, HotspotGIStarCalculationXY, HotspotGIStarCalculationXYT}
import com.esri.arcgis.gae.op.cube.spark.{CubeProcessor, CubeSummarizer}
import com.esri.arcgis.gae.rdd.{FeatureRDD, FeatureMetadata, WrappedFeatureRDD}
import com.esri.arcgis.gae.util.NumberUtil
import com.esri.arcgis.st.stats.Statistic
import com.esri.arcgis.st.time.TimeReference
import com.esri.arcgis.st._
import com.esri.arcgis.st.geometry.{Distance, GeometryType}
import com.esri.arcgis.st.time.{Duration, Instant, TimeType}

object FnFindHotSpots extends GAFunction {
  /**
   * Caps how many invalid time steps get their own warning; the rest are summed up in one message.
   */
  val NumDisplay = 10
  val MinFeatures = HotspotGIStarCalculation.MinFeatures

  val name = "FindHotSpots"
  val description = "Find Hot Spots"
  val category = "Analysis"

  val pStepSize = InputParam[Duration]("timeStepInterval", "Time Step Interval", required = false)

  val pStepAlignment = InputParam[String]("timeStepAlignment", "Time Step Alignment")
    .withChoiceList(Seq("EndTime", "StartTime", "ReferenceTime"))

  val pReferenceTime = InputParam[Instant]("timeStepReference", "Time Step Reference")

  val pInFeatures = InputParam[FeatureRDD]("pointLayer", "Input Points", true).
    domainGeometryTypes(GeometryType.Point).
    domainTimeTypesIfDefined(pStepSize, TimeType.Instant)

  val pBinSize = InputParam[Distance]("binSize", "Bin Size", true).domainBinSize

  val pNeighborhoodDistance = InputParam[Distance]("neighborhoodDistance", "Neighborhood Distance", true).domainLinearDistanceOnly

  val pOutputFeatures = OutputParam[FeatureRDD]("output", "Output Features")

  override val parameters = Seq(pInFeatures, pBinSize, pNeighborhoodDistance, pStepSize, pStepAlignment, pReferenceTime, pOutputFeatures)

  override def execute(implicit ctx: GAFunctionContext, args: GAFunctionArgs): Unit = {

    val binSize = args.required(pBinSize)
    // The default is the bin diagonal, e.g. 100 m bins give about 141.4 m, so the default always
    // passes the neighborhood-versus-bin-size check below.
    val neighborhoodDistance = args(pNeighborhoodDistance) getOrElse binSize * Math.sqrt(2.0)

    // Validate the input features
    val features = FunctionUtil.ensureProjectedForBinGeneration(args.required(pInFeatures))

    // Time step parameters
    val stepSize = args(pStepSize)
    // A zero interval is rejected before alignment or the summarizer sees it.
    if (stepSize.exists(_.isZero)) throw TIME_STEP_EQUALS_ZERO.asException
    // Any value other than StartTime or ReferenceTime, including no value, falls back to EndTime.
    val alignment = args(pStepAlignment) match {
      case Some("StartTime")     => TimeStepAlignment.StartTime
      case Some("ReferenceTime") =>
        val reference = args.required(pReferenceTime)
        // When the input schema carries a time reference, the given instant is converted from it
        // to UTC; otherwise it is used as given.
        val projectedReference = features.featureSchema.time.flatMap(_.timeReference) map { timeReference =>
          reference.getProjected(timeReference, TimeReference.UTC)
        } getOrElse reference
        TimeStepAlignment.ReferenceTime(projectedReference)
      case _                     => TimeStepAlignment.EndTime
    }

    // Ensure that the spatial reference is projected
    if (!features.featureSchema.sref.exists(Distance.isLinear)) {
      // Thrown unless a spatial reference exists and is linear, so the distance conversions below
      // have a projected unit to convert into.
      throw DATASET_NOT_PROJECTED(pInFeatures.name).asException
    }

    // Validate the distances against each other
    if (neighborhoodDistance.convertTo(features.featureSchema.sref) <
        binSize.convertTo(features.featureSchema.sref)) {
      // Both distances are converted into the input's spatial reference so they are compared in
      // the same units.
      throw HS_NEIGHBORHOOD_LESSTHAN_BINSIZE.asException
    }

    // Set up the calculation
    val dimensionality = stepSize match {
      // Giving a step interval is enough to switch to a space-time cube.
      case Some(_) => CubeDimensionality.XYT
      case None    => CubeDimensionality.XY
    }
    // The null field with RecordCount makes the summarized value per bin the number of points in
    // it.
    val fieldSummary = FieldSummary(null, Statistic.RecordCount, dimensionality)
    val calc = dimensionality match {
      case CubeDimensionality.XYT =>
        // Global statistics are scoped per time step, which is why the XYT handler below reads
        // per-step count and variance data.
        new HotspotGIStarCalculationXYT(
          fieldSummary,
          neighborhoodDistance.convertTo(features.featureSchema.sref), 0,
          GlobalStatisticVariable.GlobalScope.TimeStep)
      case CubeDimensionality.XY =>
        new HotspotGIStarCalculationXY(
          fieldSummary,
          neighborhoodDistance.convertTo(features.featureSchema.sref))
    }
    // Order matters: rewriteAttributeNames assigns value, GiZScore, GiPValue and Gi_Bin in this
    // same order.
    val variables = Seq(fieldSummary, calc.resultZScore, calc.resultPValue, calc.resultPValueBin)

    val meshType = CubeMesh.Type.Grid(binSize.convertTo(features.featureSchema.sref))
    val summarizer = try {
      stepSize match {
        case Some(size) => CubeSummarizer(features, variables, meshType, size, alignment)
        case None       => CubeSummarizer(features, variables, meshType)
      }
    } catch {
      // An input with no features is reported as too few records rather than as a cube error.
      case _: CubeException.ZeroFeatures => throw TOO_FEW_RECORDS(MinFeatures).asException
    }

    // The processor calls this handler; only the global-statistics event is matched, and other
    // events fall outside the partial function.
    val eventHandler: PartialFunction[CubeProcessor.Event,Unit] = {
      case globals: CubeProcessor.Event.GlobalVariablesCalculated => dimensionality match {

        case CubeDimensionality.XYT =>
          // Check count and variance at each time step
          val calculatedData = globals.data
          // Holds one failure reason per time-step index. A step failing both checks ends up as
          // Count: count entries overwrite, while variance entries only fill steps not yet
          // recorded.
          val errorMap = scala.collection.mutable.HashMap[Int,Statistic]()
          calculatedData.map { data => data.variable -> data } foreach {

            case (GlobalStatisticVariable(_, Statistic.Count), data: VariableDataT) =>
              summarizer.cubeShape.rangeT foreach { i =>
                // Marks each step whose record count is below MinFeatures.
                if (NumberUtil.toDouble(data.get(i)) < MinFeatures) errorMap(i) = Statistic.Count
              }

            case (GlobalStatisticVariable(_, Statistic.SampleVariance), data: VariableDataT) =>
              summarizer.cubeShape.rangeT foreach { i =>
                if (NumberUtil.toDouble(data.get(i)) == 0 && !errorMap.contains(i)) errorMap(i) = Statistic.SampleVariance
              }

            case _ => // ignore

          }

          if (errorMap.nonEmpty) {

            // Issue a warning with details about the first few invalid time steps
            errorMap.toSeq.sortBy(_._1).take(NumDisplay) foreach { case (t, stat) =>
              val interval = summarizer.mkBinInterval(t)
              val startTime = interval.start.toFormattedString
              val endTime = interval.end.toFormattedString
              stat match {
                case Statistic.Count          => ctx.warn(TIMESTEP_TOO_FEW_RECORDS(startTime, endTime, MinFeatures))
                case Statistic.SampleVariance => ctx.warn(HS_TIMESTEP_ZERO_VAR(startTime, endTime))
                case _ => // ignore
              }
            }
            if (errorMap.size > NumDisplay) ctx.warn(TIMESTEPS_INVALID(errorMap.size, NumDisplay))

            // Fail if all time steps are invalid
            if (errorMap.size == summarizer.cubeShape.rangeT.size) {
              throw TIMESTEPS_ALL_INVALID.asException
            }

          }

        // Without time steps there is a single sample, so too few records or zero variance ends
        // the run at once.
        case CubeDimensionality.XY =>
          // Check count and variance
          val calculatedData = globals.data
          calculatedData.map { data => data.variable -> data } foreach {

            case (GlobalStatisticVariable(_, Statistic.Count), data: VariableDataScalar) =>
              if (NumberUtil.toDouble(data.get) < MinFeatures) throw TOO_FEW_RECORDS(MinFeatures).asException

            case (GlobalStatisticVariable(_, Statistic.SampleVariance), data: VariableDataScalar) =>
              if (NumberUtil.toDouble(data.get) == 0) throw HS_NOTIME_ZERO_VAR.asException

            case _ => // ignore

          }

      }
    }

    // Wires the handler into the processor, so the checks above run while the results below are
    // computed.
    var processor = new CubeProcessor(ctx.gaContext, summarizer, variables, eventHandler)

    // Calculate results
    var result = dimensionality match {
      // Space-time results come back through the XYZ variant, with time as the third dimension.
      case CubeDimensionality.XY  => rewriteAttributeNames(processor.getResultAsFeaturesXY(variables))
      case CubeDimensionality.XYT => rewriteAttributeNames(processor.getResultAsFeaturesXYZ(variables))
    }

    val extendedProperties = ExtendedProperties(
      drawingInfo        = Some { DrawingInfo(createHotspotRenderer(), transparency = Option(25)) }
    )
    // Attaches the renderer with 25 percent transparency as drawing info on the output.
    result = extendedProperties applyTo result

    args(pOutputFeatures) = result
  }

  /**
   * Replaces the whole attribute list with four nullable Float64 names and wraps the same RDD with
   * the new metadata. It assumes the result has exactly the four variables in their order.
   */
  private def rewriteAttributeNames(result: FeatureRDD): FeatureRDD = {
    val newAttributes = Seq(
      Attribute("value",     AttributeDataType.Float64, nullable = true),
      Attribute("GiZScore",  AttributeDataType.Float64, nullable = true),
      Attribute("GiPValue",  AttributeDataType.Float64, nullable = true),
      Attribute("Gi_Bin",    AttributeDataType.Float64, nullable = true)
    )
    val newSchema = result.featureSchema.copy(attributes = newAttributes)
    WrappedFeatureRDD(result, FeatureMetadata.fromFeatureSchema(newSchema))
  }

  /**
   * Builds seven manual classes on Gi_Bin, running from -3 up to 3 with a minimum of -3.0. Each
   * break value is the class's upper bound, so a Gi_Bin of -2 falls in the 95% cold-spot class and
   * 0 means not significant.
   */
  private def createHotspotRenderer(): ClassBreaksRenderer = {
    val outline = SimpleLineSymbol(Color(red = 110, green = 110, blue = 110, alpha = 50), "esriSLS", "esriSLSSolid", 0.4)
    val hotspotBreaks = Seq(
      (-3, Color(red = 69 , green = 117, blue = 181, alpha = 255), "Cold Spot with 99% Confidence"),
      (-2, Color(red = 132, green = 158, blue = 186, alpha = 255), "Cold Spot with 95% Confidence"),
      (-1, Color(red = 192, green = 204, blue = 190, alpha = 255), "Cold Spot with 90% Confidence"),
      ( 0, Color(red = 255, green = 255, blue = 191, alpha = 255), "Not Significant"),
      ( 1, Color(red = 250, green = 185, blue = 132, alpha = 255), "Hot Spot with 90% Confidence"),
      ( 2, Color(red = 237, green = 117, blue = 81 , alpha = 255), "Hot Spot with 95% Confidence"),
      ( 3, Color(red = 214, green = 47 , blue = 39 , alpha = 255), "Hot Spot with 99% Confidence")
    ) map { case (maxValue, color, label) =>
      ClassBreakInfo(label, "", maxValue, SimpleFillSymbol(color, "esriSFS", "esriSFSSolid", outline = Some(outline)))
    }
    ClassBreaksRenderer("Gi_Bin", None, -3.0, "esriClassifyManual", hotspotBreaks)
  }

}
