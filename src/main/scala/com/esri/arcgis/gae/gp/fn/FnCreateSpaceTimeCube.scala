/*
 * Builds a NetCDF space time cube from point features with instant times and puts the file in the
 * scratch folder. The input is checked first, then the optional JSON summaries are parsed into
 * NetcdfCubeSummary values. A record count summary plus each user summary is expanded into fill
 * and ManKendallTrendCalculation result variables. CubeSummarizer bins the features on a grid, and
 * its metrics are checked before any file exists. CubeProcessor then hands each variable to
 * NetcdfSpaceTimeCubeWriter, and the writer must be initialized before writes and finalized
 * afterwards.
 */
package com.esri.arcgis.gae.gp.fn

import java.io.File
import java.nio.file.{Files, Paths}

import com.esri.arcgis.gae.gp.ClientMessages._
import com.esri.arcgis.gae.gp.GPSparkProgressManager
import com.esri.arcgis.gae.gp.fn.FunctionUtil._
import com.esri.arcgis.gae.io.netcdf.NetcdfCubeUtil.STCKnownVariableType
import com.esri.arcgis.gae.io.netcdf.NetcdfSpaceTimeCubeWriter.TooManyBinsException
import com.esri.arcgis.gae.io.netcdf._
import com.esri.arcgis.gae.l10n.{LocalizableException, LocalizableLogger}
import com.esri.arcgis.gae.op.cube.calc.{FillCalculation, FillType, ManKendallTrendCalculation}
import com.esri.arcgis.gae.op.cube.spark.{CubeProcessor, CubeSummarizer}
import com.esri.arcgis.gae.op.cube.{CalculatedCubeVariable, CubeException, CubeMesh, FieldSummary, TimeStepAlignment, VariableData, VariableDataXY}
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.st.geometry.{Distance, GeometryType, ImplicitSpatialReferenceOps}
import com.esri.arcgis.st.stats.Statistic
import com.esri.arcgis.st.time.{Duration, Instant, TimeType}
import org.json4s.JsonAST.JString
import org.json4s.jackson.JsonMethods.parse
import org.json4s.{CustomSerializer, DefaultFormats, MappingException, jvalue2extractable, jvalue2monadic, string2JsonInput}

import scala.util.{Failure, Success, Try}

object FnCreateSpaceTimeCube extends GAFunction {

  // maps "STD" to the sample standard deviation, other values go through Statistic.fromTypeString
  private class StatisticSerializer extends CustomSerializer[Statistic](format => (
    {
      case JString("STD") => Statistic.SampleStandardDeviation
      // An unknown string throws a localizable STC_INVALID_VALUE inside extraction; json4s wraps
      // it in a MappingException, which parseCubeSummaries unwraps.
      case JString(typeString) => Try(Statistic.fromTypeString(typeString)).getOrElse(throw STC_INVALID_VALUE("SUM | MEAN | MIN | MAX | STD").asException)
    },
    {
      case s: Statistic => JString(s.typeString)
    }
    ))

  /**
   * Matching ignores case, so "zeros" is upper-cased to "ZEROS" before FillType.apply; serializing
   * writes the key back out.
   */
  private class FillTypeSerializer extends CustomSerializer[FillType](format => (
    {
      case JString(typeString) =>
        Try(FillType.apply(typeString.toUpperCase))
          .getOrElse(throw STC_INVALID_VALUE("ZEROS | SPATIAL_NEIGHBORS | SPACE_TIME_NEIGHBORS | TEMPORAL_TREND").asException)
    },
    {
      case f: FillType => JString(f.key)
    }
    ))

  /**
   * Minimum feature count for a cube; the same number is reported when the summarizer finds zero
   * features.
   */
  private val MinFeatures = 60
  private val log = LocalizableLogger.forClass[FnCreateSpaceTimeCube.type]

  override val name = "CreateSpaceTimeCube"
  val displayName = "Create Space Time Cube"
  override val description = "Create Space Time Cube"
  override val category: String = "Analysis"

  /**
   * None gives an empty list, so only the count summary is built. For example,
   * {"statisticType":"STD","onStatisticField":"temp"} becomes fieldName "temp" with
   * SampleStandardDeviation.
   */
  private def parseCubeSummaries(summaryFields: Option[String]): Seq[NetcdfCubeSummary] = {
    summaryFields match {
      case Some(json) =>
        val parsed = parse(json).transformField {
          // rename incoming keys to the NetcdfCubeSummary field names
          case ("statisticType", x) => ("statistic", x)
          case ("onStatisticField", x) => ("fieldName", x)
        }
        // Both serializers must be in the implicit formats that extract uses, or statistic and
        // fill strings would not convert.
        implicit val formats = DefaultFormats + new FillTypeSerializer + new StatisticSerializer

        try {
          parsed.extract[Seq[NetcdfCubeSummary]]
        } catch {
          // rethrow LocalizableExceptions thrown by the serializers
          case e: MappingException if e.cause.isInstanceOf[LocalizableException] => throw e.cause
        }
      case None => Seq.empty
    }
  }

  /**
   * Only fill mask variables are checked, and every x,y cell is scanned. If no cell is true, the
   * error names the filled variable of the FillCalculation behind the mask. The casts assume a
   * mask is VariableDataXY from a CalculatedCubeVariable.
   */
  private def validateVariable(v: VariableData): Unit = {
    val variableType = NetcdfCubeUtil.getKnownSTCVariableType(v.variable)
    variableType match {
      case Some(STCKnownVariableType.FillMask) =>
        val data = v.asInstanceOf[VariableDataXY]
        var allFalse = true
        for (
          x <- v.shape.rangeX;
          y <- v.shape.rangeY if data.get(x, y) == true
        ) {
          allFalse = false
        }
        if (allFalse) {
          val filledName = NetcdfCubeUtil.getSTCVariableName(
            v.variable.asInstanceOf[CalculatedCubeVariable].calculation.asInstanceOf[FillCalculation].resultFilled)
          throw STC_ALL_FALSE_MASK(filledName).asException
        }
      case _ =>
    }
  }

  override def execute(implicit ctx: GAFunctionContext, args: GAFunctionArgs): Unit = {
    // Reprojection is tried first; the check below still rejects a missing or geographic spatial
    // reference.
    val features = ensureProjectedForBinGeneration(args.required(pInputFeatures))
    requireGeometryTypes(Seq(GeometryType.Point), features, pInputFeatures)
    requireTimeTypes(Seq(TimeType.Instant), features, pInputFeatures)
    if (!features.featureSchema.sref.exists(_.isProjected)) {
      throw STC_TOOL_REQUIRES_PROJECTED.asException
    }
    val cellSize = args.required(pCellSize)
    val stepSize = args.required(pStepSize)
    // A zero step is rejected before any Spark work starts.
    if (stepSize.isZero) {
      throw TIME_STEP_EQUALS_ZERO.asException
    }
    // Parse failures, including localized serializer errors, are rethrown unchanged by the last
    // case.
    Try(parseCubeSummaries(args(pSummaryFields))) match {
      case Success(cubeSummaries) =>
        // Null names are filtered because the count summary has no field.
        assertFieldsExist(features.featureSchema, cubeSummaries.map(_.fieldName).filter(_ != null))

        // Prepended so the count variables always come first; missing counts are filled with
        // zeros.
        val countSummary = NetcdfCubeSummary(null, Statistic.RecordCount, FillType.Zeros)
        // each summary gets its filled values, mask and trend results
        val variables = (countSummary +: cubeSummaries).flatMap { summary =>
          val fieldSummary = FieldSummary(summary.fieldName, summary.statistic)
          val fillCalc = FillCalculation(fieldSummary, summary.fillType)
          // The trend runs on the filled values and uses the mask from the same fill.
          val mkTrendCalc = new ManKendallTrendCalculation(fillCalc.resultFilled, Some(fillCalc.resultMask))
          // the count summary has no estimated flag
          if (summary == countSummary) {
            Seq(
              fillCalc.resultFilled,
              fillCalc.resultMask,
              mkTrendCalc.resultZScore,
              mkTrendCalc.resultPValue,
              mkTrendCalc.resultPValueBins)
          } else {
            Seq(
              fillCalc.resultFilled,
              fillCalc.resultMask,
              fillCalc.resultEstimatedFlag,
              mkTrendCalc.resultZScore,
              mkTrendCalc.resultPValue,
              mkTrendCalc.resultPValueBins)
          }
        }
        // A missing or unrecognized value falls back to EndTime; ReferenceTime also reads
        // pReferenceTime as required.
        val stepAlignment = args(pStepAlignment) match {
          case Some("StartTime") => TimeStepAlignment.StartTime
          case Some("ReferenceTime") => TimeStepAlignment.ReferenceTime(args.required(pReferenceTime))
          case _ => TimeStepAlignment.EndTime // default
        }
        // The grid needs a plain number in the feature spatial reference's units; createParams
        // below keeps the original Distance.
        val cellSizeDouble = cellSize.convertTo(features.featureSchema.sref)
        val cubeMesh = CubeMesh.Type.Grid(cellSizeDouble)
        ctx.info(STC_STEP_CALC_FEATURE_METRICS)
        // Known CubeException failures from building the summarizer are mapped to localized
        // messages in the Failure cases.
        Try(CubeSummarizer(features, variables, cubeMesh, stepSize, stepAlignment)) match {
          case Success(summarizer) =>
            val cubeInfo = summarizer.cubeMetrics
            // A cube needs at least 60 features, at least 10 time steps and at most 2,000,000,000
            // bins.
            if (cubeInfo.featureMetrics.count < MinFeatures) {
              throw TOO_FEW_RECORDS(MinFeatures).asException
            }
            if (cubeInfo.timeStepRange.length < 10) {
              throw STC_TOO_FEW_TIME_SLICES.asException
            }
            if (cubeInfo.numBins > 2000000000) {
              throw STC_TOO_MANY_BINS.asException
            }
            val processor = new CubeProcessor(ctx.gaContext, summarizer, variables)
            // ".nc" is appended when it is missing, so "cube" becomes "cube.nc". A name with a
            // root, parent or separator is rejected, so the file can only land directly in the
            // scratch folder.
            val outputName = {
              val requestedName = args.required(pOutputName)
              val fileName = if (requestedName.endsWith(".nc")) requestedName else s"$requestedName.nc"
              val path = Paths.get(fileName)
              if (path.isAbsolute || path.getRoot != null || path.getParent != null || path.getNameCount != 1 ||
                fileName.contains("/") || fileName.contains("\\")) {
                throw new IllegalArgumentException(s"Output name '$requestedName' must be a plain file name")
              }
              fileName
            }
            val ncPath = Seq(ctx.scratchFolder, outputName).mkString(File.separator)
            val writer = NetcdfSpaceTimeCubeWriter(ncPath, summarizer.cubeMetrics)
            // Registered only after the writer exists, so a later failure removes the partly
            // written file.
            ctx.onError {
              log.debug(s"Removing '$ncPath' on cleanup")
              Files.delete(Paths.get(ncPath))
            }
            val createParams = NetcdfCubeCreateParams(variables, cellSize, stepSize, stepAlignment, cubeMesh)
            try {
              // The writer can still refuse the bin count; that case reports the same message as
              // the metrics check.
              writer.initializeCube(createParams)
            } catch {
              case e: TooManyBinsException => throw STC_TOO_MANY_BINS.asException(e)
            }
            ctx.info(STC_STEP_AGGREGATING_FEATURES)
            try {
              // The writing message is logged once, when the first variable result arrives.
              var firstExport = true
              processor.foreachLocalVariableDataResult(variables, { v =>
                if (firstExport) {
                  ctx.info(STC_STEP_WRITING_NETCDF)
                  firstExport = false
                }
                // Each result is validated before it is written, so an all-false mask stops the
                // run before that variable reaches the file.
                GPSparkProgressManager.muted(ctx.gaContext) {
                  val data = v()
                  validateVariable(data)
                  writer.writeVariable(data)
                }
              })
            } finally {
              // Runs even when validation or a write throws, so the cube is always finalized.
              writer.finalizeCube()
            }
            // The output is set only after every variable has been written.
            args(pOutputCube) = new File(ncPath)
          case Failure(_: CubeException.ZeroFeatures) =>
            throw TOO_FEW_RECORDS(MinFeatures).asException
          case Failure(_: CubeException.NotProjected) =>
            throw STC_TOOL_REQUIRES_PROJECTED.asException
          case Failure(_: CubeException.NotNumeric) =>
            throw INVALID_FIELD_TYPE.asException
          case Failure(e) => throw e
        }
      case Failure(e) => throw e
    }
  }

  /**
   * The first string in each parameter is the request key and the second is its display label.
   */
  val pInputFeatures = InputParam[FeatureRDD]("pointLayer", "Input Features", required = true)
    .domainAnyGeometryRequired
  val pCellSize = InputParam[Distance]("binSize", "Distance Interval", required = true)
  val pStepSize = InputParam[Duration]("timeStepInterval", "Time Step Interval", required = true)
  val pStepAlignment = InputParam[String]("timeStepAlignment", "Time Step Alignment")
    .withChoiceList(Seq("EndTime", "StartTime", "ReferenceTime"))
  val pReferenceTime = InputParam[Instant]("timeStepReference", "Time Step Reference")
  val pSummaryFields = InputParam[String]("summaryFields", "Summary Fields")
  val pOutputName = InputParam[String]("outputName", "Output Name", required = true)
  val pOutputCube = OutputParam[File]("outputCube", "Output Space Time Cube")

  /**
   * The order of this list is the order in which the parameters are declared to callers.
   */
  override val parameters: Seq[Param[_]] = Seq(
    pInputFeatures,
    pCellSize,
    pStepSize,
    pStepAlignment,
    pReferenceTime,
    pSummaryFields,
    pOutputName,
    pOutputCube
  )
}
