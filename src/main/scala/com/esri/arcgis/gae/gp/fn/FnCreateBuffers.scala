/*
 * Buffers input features by a fixed distance, by a per-feature field, or by an expression written
 * with a leading "=", then optionally dissolves the buffers. execute validates the distance choice
 * and builds one GeometricBuffererOperator. It then registers a success callback that turns
 * accumulated per-feature errors into warnings, runs the operator on Spark, and clips the results
 * to the spatial reference's valid range. Finally it dissolves when requested and stores the
 * output. The same error-mode object is passed to the runner and read by the callback after the
 * job.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.arcade.ArcadeException
import com.esri.arcgis.gae.gp.ClientMessages._
import com.esri.arcgis.gae.l10n.LocalizableException
import com.esri.arcgis.gae.op.{AccumulatingErrorMode, STOperatorSparkRunner}
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.st.geometry._
import com.esri.arcgis.st.op.buffer.GeometricBufferer.{BufferBy, MessageCode}
import com.esri.arcgis.st.op.buffer.GeometricBuffererOperator
import com.esri.arcgis.st.op.OperatorErrorMode
import com.esri.arcgis.st.stats.SummaryStatistic
import com.esri.core.geometry.SpatialReference

import scala.util.control.NonFatal

object FnCreateBuffers extends GAFunction {

  /**
   * Parameter definitions; dissolveFields and summaryFields are validated against the fields of
   * inputLayer.
   */
  object params {
    val inputFeatures = InputParam[FeatureRDD]("inputLayer", "Input Features", required = true).domainAnyGeometryRequired
    val bufferDistance = InputParam[Distance]("distance", "Buffer Distance", required = false).domainLinearDistanceOnly
    val bufferDistanceField = InputParam[String]("field", "Buffer Distance Field", required = false)
    val method = InputParam[PlanarOrGeodesic]("method", "Method", required = true).withDefault(PlanarOrGeodesic.Planar)
    val dissolveType = InputParam[DissolveOption]("dissolveOption", "Dissolve Option", required = false).withDefault(DissolveOption.None)
    val dissolveFields = InputParam[Seq[String]]("dissolveFields", "Dissolve Fields", required = false).domainFieldsExistInInput(inputFeatures)
    val dissolveSummaryStats = InputParam[Seq[SummaryStatistic]]("summaryFields", "Summary Statistics", required = false).domainFieldsExistInInput(inputFeatures)
    val multipart = InputParam[Boolean]("multipart", "Allow Multipart Geometries", required = false).withDefault(false)
    val outputFeatures = OutputParam[FeatureRDD]("output", "Output Features")
  }

  import params._
  val name = "CreateBuffers"
  val description = "Create Buffers"
  val category = "Analysis"
  val parameters = Seq(inputFeatures, bufferDistance, bufferDistanceField,
    method, dissolveType, dissolveFields, dissolveSummaryStats, multipart, outputFeatures)

  def execute(implicit ctx: GAFunctionContext, args: GAFunctionArgs): Unit = {
    // A var because it is replaced in turn by the buffered, clipped and dissolved results.
    var features = args.required(inputFeatures)
    val dissolveType = args(params.dissolveType).getOrElse(DissolveOption.None)
    // A var so the fixed-distance branch can switch it to geodesic.
    var bufferMethod = args.required(params.method)
    val isDissolve = dissolveType != DissolveOption.None
    // Instantiate buffer operator
    val operator = args.eitherRequired(bufferDistance, bufferDistanceField) match {
      // A fixed Distance was given rather than a field or expression.
      case Left(_bufferDistance) =>
        // Assert buffer distance is > 0 if input is not polygon
        features.featureSchema.geometryType foreach { geometryType =>
          // Dimension below 2 means points or lines, so a distance of 0 or, say, -10 is rejected
          // here. Polygons skip both checks, and so does a schema with no geometry type.
          if (GeometryType.dimension(geometryType) < 2) {
            if (_bufferDistance.distance == 0.0) {
              throw ZERO_BUFFER_DISTANCE.asException
            } else if (_bufferDistance.distance < 0.0) {
              throw NEGATIVE_BUFFER_DISTANCE_NOT_POLYGON.asException
            }
          }
        }
        // Force geodesic if input has a GCS, method is planar and buffer distance is linear
        features.featureSchema.sref foreach { sref: SpatialReference =>
          // For example, a 5 km planar buffer on a geographic sref becomes geodesic, with a
          // warning. The field and expression branches never make this switch.
          if (bufferMethod == PlanarOrGeodesic.Planar && sref.isGeographic && _bufferDistance.isLinear) {
            bufferMethod = PlanarOrGeodesic.Geodesic
            ctx.warn(BUFFER_FORCED_GEODESIC)
          }
        }
        val buffersBy = BufferBy.Distance(_bufferDistance)
        GeometricBuffererOperator(buffersBy, features.featureSchema,
          isGeodesic = bufferMethod == PlanarOrGeodesic.Geodesic, isUnion = !isDissolve)
      // drop(1) strips the marker, so "=$feature.d * 2" is passed as "$feature.d * 2".
      // Construction errors are rethrown through improveArcadeExpressionError, with $feature bound
      // to the input schema.
      case Right(_bufferDistanceField) if _bufferDistanceField.startsWith("=") => // Attribute expression
        try {
          val buffersBy = BufferBy.Expression(_bufferDistanceField.drop(1))
          GeometricBuffererOperator(buffersBy, features.featureSchema,
            isGeodesic = bufferMethod == PlanarOrGeodesic.Geodesic, isUnion = !isDissolve)
        } catch {
          case NonFatal(e) =>
            throw FunctionUtil.improveArcadeExpressionError(
              bufferDistanceField.name, e, Map("$feature" -> features.featureSchema))
        }
      case Right(_bufferDistanceField) => // Attribute field
        // A plain field name must exist in the input schema before the operator is built.
        FunctionUtil.assertFieldsExist(features.featureSchema, Seq(_bufferDistanceField))
        val buffersBy = BufferBy.Field(_bufferDistanceField)
        GeometricBuffererOperator(buffersBy, features.featureSchema,
          isGeodesic = bufferMethod == PlanarOrGeodesic.Geodesic, isUnion = !isDissolve)
    }
    // FailNever keeps per-feature errors from failing the job; they are collected for the callback
    // below.
    val errorMode = AccumulatingErrorMode(ctx.gaContext.sparkContext, OperatorErrorMode.FailNever)
    // After the Spark job executes
    ctx.onSuccess("Show Accumulated Errors") {
      // Show any warnings
      if (errorMode.accumulatedErrors.nonEmpty) {
        // Each known message code gives one warning. An ArcadeException under any other key gives
        // two warnings only if it improves to a LocalizableException; every other error is dropped
        // without a message.
        errorMode.accumulatedErrors foreach { e =>
          if (e.key == MessageCode.InvalidDistanceField) {
            ctx.warn(INVALID_BUFFER_DISTANCE_FIELD)
          } else if (e.key == MessageCode.NullOrEmptyDistance) {
            ctx.warn(EMPTY_BUFFER_DISTANCE_FIELD)
          } else if (e.key == MessageCode.ZeroDistance) {
            ctx.warn(ZERO_BUFFER_DISTANCE_FIELD)
          } else if (e.key == MessageCode.NegativeDistanceNonPolygon) {
            ctx.warn(NEGATIVE_BUFFER_DISTANCE_NOT_POLYGON)
          } else if (e.key == MessageCode.NegativeOrVerySmallDistance) {
            ctx.warn(NEGATIVE_OR_SMALL_BUFFER_DISTANCE)
          } else if (e.key == MessageCode.CannotConvert) {
            ctx.warn(BUFFER_CANNOT_CONVERT)
          } else if (e.key == MessageCode.NonLinear) {
            ctx.warn(NONLINEAR_BUFFER_DISTANCE_FIELD)
          } else {
            e.exception match {
              case ae: ArcadeException =>
                FunctionUtil.improveArcadeExpressionError(bufferDistanceField.name, ae) match {
                  case le: LocalizableException =>
                    ctx.warn(INVALID_BUFFER_DISTANCE_FIELD)
                    ctx.warn(le.localizableMessage)
                  case _ =>
                }
              case _ =>
            }
          }
        }
      }
    }
    // The callback is registered before this run so that it can report the errors the run
    // collects.
    features = STOperatorSparkRunner.execute(features, operator, errorMode)
    // limit to valid coordinate range
    features.featureSchema.sref foreach { sref =>
      // Skipped when the schema has no sref; otherwise geometries are clipped to the envelope of
      // its valid range.
      val validCoordinateRange = sref.getValidCoordinateRange.toEnvelope
      features = features.clip(validCoordinateRange)
    }
    // Dissolve if specified
    if (isDissolve) {
      // Only the List option needs fields, and FIELD_REQUIRED is thrown when none are given; other
      // dissolve options dissolve on no fields.
      val dissolveFields_ = if (dissolveType == DissolveOption.List) {
        args(params.dissolveFields).getOrElse(throw FIELD_REQUIRED(params.dissolveFields.description.displayName).asException)
      } else Nil
      val summaryStatistics = FunctionUtil.getSummaryStatisticsOrDefault(args(dissolveSummaryStats), features.featureSchema)
      // Multipart defaults to false, which makes overlappingOnly true.
      val overlappingOnly = !args(multipart).getOrElse(false)
      features = features.dissolve(dissolveFields_, summaryStatistics, overlappingOnly)
    }
    args.update(outputFeatures, features)
  }

}
