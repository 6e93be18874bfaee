/*
 * Reconstructs tracks as a geoanalytics function, taking point or polygon features with instant
 * time, grouping them by the chosen track fields, optionally splitting them by duration or
 * distance thresholds and building each track from buffers. `execute` reads the arguments and
 * settles whether measurements are geodesic from the method and the spatial reference. It then
 * checks the fields and thresholds and builds the split and build methods before running the track
 * operator on Spark and storing the result in the output parameter. One accumulating error mode is
 * shared by the Spark run and a success callback, which turns the errors collected during the run
 * into client warnings.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.gp.ClientMessages
import com.esri.arcgis.gae.op.{AccumulatingErrorMode, STOperatorSparkRunner}
import com.esri.arcgis.gae.rdd._
import com.esri.arcgis.st.geometry.{Distance, GeometryType}
import com.esri.arcgis.st.op.OperatorErrorMode
import com.esri.arcgis.st.op.buffer.GeometricBufferer.{BufferBy, MessageCode}
import com.esri.arcgis.st.op.tracks.OperatorReconstructTracks
import com.esri.arcgis.st.op.tracks.build.BufferConvexHullBuildMethod
import com.esri.arcgis.st.op.tracks.split.{DistanceSplitMethod, DurationSplitMethod}
import com.esri.arcgis.st.stats.SummaryStatistic
import com.esri.arcgis.st.time.{Duration, TimeType}

import scala.collection.Seq
import scala.util.control.NonFatal

object FnReconstructTracks extends GAFunction {

  val name = "ReconstructTracks"
  val description = "Reconstruct Tracks"
  val category = "Analysis"

  val inFeatures = InputParam[FeatureRDD]("inputLayer", "Input Features", required = true)
                   .domainGeometryTypes(GeometryType.Point, GeometryType.Polygon)
                   .domainTimeTypes(TimeType.Instant)

  val inTrackFields = InputParam[Seq[String]]("trackFields", "Track Fields", required = true)

  val inMethod = InputParam[PlanarOrGeodesic]("method", "Method", required = true)
                 .withDefault(PlanarOrGeodesic.Planar)

  val inBufferDistanceExpression = InputParam[String]("bufferField", "Buffer Distance Field", required = false)

  val inSummaryStatistics = InputParam[Seq[SummaryStatistic]]("summaryFields", "Summary Statistics", required = false)

  val inDurationSplit = InputParam[Duration]("timeSplit", "Duration Split Threshold", required = false)

  val inDistanceSplit = InputParam[Distance]("distanceSplit", "Distance Split Threshold", required = false)

  val outFeatures = OutputParam[FeatureRDD]("output", "Output Features")

  override val parameters = Seq(
    inFeatures,
    inTrackFields,
    inMethod,
    inBufferDistanceExpression,
    inSummaryStatistics,
    inDurationSplit,
    inDistanceSplit,
    outFeatures
  )

  override def execute(implicit ctx: GAFunctionContext, args: GAFunctionArgs): Unit = {
    // A `var` because it is replaced by the operator's result and then written to `outFeatures`.
    var features = args.required(inFeatures)

    // Planar is switched to geodesic when the spatial reference is geographic
    val geodesic = args.required(inMethod) match {
      case PlanarOrGeodesic.Geodesic => true
      case PlanarOrGeodesic.Planar =>
        // A missing spatial reference makes `exists` false, so Planar stays planar; Planar on a
        // geographic reference warns and becomes geodesic.
        if (features.featureSchema.sref.exists(_.isGCS)) {
          ctx.warn(ClientMessages.BUFFER_FORCED_GEODESIC)
          true
        } else false
    }

    features.featureSchema.sref match {
      case None =>
        // Geodesic work needs a spatial reference, so requesting Geodesic on data without one
        // fails before any Spark work.
        if (geodesic) throw ClientMessages.SR_REQUIRED_GEODESIC.asException
      case Some(sref) =>
        if (geodesic && !sref.isPannable) {
        }
    }

    val trackFields = {
      val fields = args.required(inTrackFields)
      // Field names are checked against the schema up front, since the same list is handed to both
      // the runner and the operator.
      FunctionUtil.assertFieldsExist(features.featureSchema, fields)
      fields
    }

    val splitDistance = args(inDistanceSplit).map { distance =>
      // A threshold of 0 or below is rejected; a valid one is measured geodesically whenever the
      // earlier check chose geodesic.
      if (distance.distance <= 0) throw ClientMessages.SPLIT_DISTANCE_NOT_POSITIVE.asException
      else new DistanceSplitMethod(distance, geodesic)
    }

    val splitDuration = args(inDurationSplit).map(x => new DurationSplitMethod(x))

    // Any statistic whose field is also a track field is dropped before it reaches the operator.
    val summaryStatistics = FunctionUtil.getSummaryStatisticsOrDefault(args(
      inSummaryStatistics), features.featureSchema).filter(x => !trackFields.contains(x.fieldName))

    // Duration comes before distance; with neither threshold given the list is empty.
    val splitMethods = Seq(splitDuration, splitDistance).flatten

    // A leading "=" marks an Arcade expression, otherwise the value names a field
    val buildMethod = args(inBufferDistanceExpression) match {
      case Some(expr) =>
        // "=$feature.radius * 2" becomes an expression "$feature.radius * 2", while "radius" is
        // taken as a field name.
        val bufferBy = if (expr.startsWith("=")) new BufferBy.Expression(expr.drop(1)) else new BufferBy.Field(expr)
        Some(new BufferConvexHullBuildMethod(bufferBy, geodesic))
      // With no buffer field, the operator receives no build method.
      case _ => None
    }

    // FailNever makes per-feature failures accumulate in this Spark-backed collector instead of
    // stopping the job.
    val errorMode = AccumulatingErrorMode(ctx.gaContext.sparkContext, OperatorErrorMode.FailNever)

    // The callback runs only after a successful run, reading errors gathered by `errorMode` during
    // execution.
    ctx.onSuccess("Show Accumulated Errors") {
      if (errorMode.accumulatedErrors.nonEmpty) {
        // Unroll accumulated errors
        errorMode.accumulatedErrors.foreach { e =>
          e.key match {
            case MessageCode.InvalidDistanceField         => ctx.warn(ClientMessages.INVALID_BUFFER_DISTANCE_FIELD)
            case MessageCode.NullOrEmptyDistance          => ctx.warn(ClientMessages.EMPTY_BUFFER_DISTANCE_FIELD)
            case MessageCode.ZeroDistance                 => ctx.warn(ClientMessages.ZERO_BUFFER_DISTANCE_FIELD)
            case MessageCode.NegativeDistanceNonPolygon   => ctx.warn(ClientMessages.NEGATIVE_BUFFER_DISTANCE_NOT_POLYGON)
            case MessageCode.NegativeOrVerySmallDistance  => ctx.warn(ClientMessages.NEGATIVE_OR_SMALL_BUFFER_DISTANCE)
            case MessageCode.CannotConvert                => ctx.warn(ClientMessages.BUFFER_CANNOT_CONVERT)
            case MessageCode.NonLinear                    => ctx.warn(ClientMessages.NONLINEAR_BUFFER_DISTANCE_FIELD)
            // Codes outside the known buffer messages are warned about only when they wrap an
            // Arcade error that improves into a localizable message; everything else is dropped
            // silently.
            case _ =>
              e.exception match {
                // Improve accumulated errors
                case ae: com.esri.arcgis.arcade.ArcadeException =>
                  FunctionUtil.improveArcadeExpressionError(inBufferDistanceExpression.name, ae) match {
                    case le: com.esri.arcgis.gae.l10n.LocalizableException => ctx.warn(le.localizableMessage)
                    case _ =>
                  }
                case _ =>
              }
          }
        }
      }
    }

    try {
      features = STOperatorSparkRunner.executeTrackOperator(
        features,
        trackFields,
        splitMethods,
        new OperatorReconstructTracks(features.featureSchema, trackFields, summaryStatistics, buildMethod),
        errorMode
      )
    } catch {
      // If the runner throws, `features` still holds the input, so its schema is what `$feature`
      // refers to when the error is reworded.
      case NonFatal(e) => throw FunctionUtil.improveArcadeExpressionError(inBufferDistanceExpression.name, e,
        Map("$feature" -> features.featureSchema))
    }
    // The output parameter receives the reconstructed tracks only when the run did not throw.
    args.update(outFeatures, features)
  }

}
