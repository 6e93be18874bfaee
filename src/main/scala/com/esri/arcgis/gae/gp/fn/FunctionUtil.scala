/*
 * Shared helpers for analysis functions. They check input datasets for geometry, time, allowed
 * types and named fields, and throw client-message exceptions when a check fails. They also choose
 * and filter summary statistics, correct a time step's reference, and build a buffer operation
 * whose collected messages become warnings. Arcade failures are turned into messages that name the
 * expression, and a default renderer is attached for count fields. Helpers that receive a
 * GAFunctionContext report recoverable problems through ctx.warn rather than throwing.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.arcade.{ArcadeException, InvalidParametersException, LeftHandAssignmentException, NotAFunctionException, UndefinedReferenceException}
import com.esri.arcgis.gae.gp.result.ExtendedProperties
import com.esri.arcgis.gae.gp.{ClientMessages, renderer}
import com.esri.arcgis.gae.l10n.LocalizableException
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.gae.util.{GPUtil, MessageAggregator}
import com.esri.arcgis.st.geometry.{GeometryType, ImplicitSpatialReferenceOps, SpatialReference}
import com.esri.arcgis.st.op.buffer.GeometricBufferer
import com.esri.arcgis.st.stats.{Statistic, SummaryStatistic}
import com.esri.arcgis.st.time.{TimeCycle, TimeReference, TimeType}
import com.esri.arcgis.st.{AttributeDataType, FeatureSchema, MissingFieldsException}

import scala.util.control.NonFatal

object FunctionUtil {

  /**
   * Reprojection target that ensureProjectedForBinGeneration uses for unprojected input.
   */
  val DefaultBinProjection = SpatialReference(54034) // World_Cylindrical_Equal_Area

  /**
   * Only a spatial reference that is present and unprojected triggers the warning and the
   * reprojection. Data with a projected reference, or with no spatial reference at all, is
   * returned unchanged.
   */
  def ensureProjectedForBinGeneration(features: FeatureRDD)(implicit ctx: GAFunctionContext): FeatureRDD = {
    features.featureSchema.sref match {
      case Some(sref) if !sref.isProjected =>
        ctx.warn(ClientMessages.PROJECT_FOR_BIN_ANALYSIS)
        features.project(DefaultBinProjection)
      case _ => features // ok
    }
  }

  /**
   * The message names the parameter by parameter.name, while the time checks use the display name
   * from its description.
   */
  def requireGeometry(ctx: GAFunctionContext, features: FeatureRDD, parameter: Param[FeatureRDD]): Unit = {
    if (features.featureSchema.geometryType.isEmpty)
      throw ClientMessages.GEOMETRY_REQUIRED(parameter.name).asException
  }

  def requireTime(ctx: GAFunctionContext, features: FeatureRDD, parameter: Param[FeatureRDD]): Unit = {
    if (features.featureSchema.timeType.isEmpty)
      throw ClientMessages.TIME_REQUIRED(parameter.description.displayName).asException
  }

  /**
   * A dataset without geometry passes. Geometry that is present must still be one of the given
   * types.
   */
  def requireGeometryTypesOrNone(types: Seq[GeometryType], features: FeatureRDD, parameter: Param[FeatureRDD])(implicit ctx: GAFunctionContext): Unit = {
    requireGeometryTypes(types, features, parameter, geometryIsRequired = false)
  }

  /**
   * For example, types Seq(Point) with a Polygon dataset throws INVALID_DATASET_GEOMETRY_TYPE. An
   * empty types list rejects any dataset that has geometry.
   */
  def requireGeometryTypes(types: Seq[GeometryType], features: FeatureRDD, parameter: Param[FeatureRDD], geometryIsRequired: Boolean = true)
                          (implicit ctx: GAFunctionContext): Unit = {
    features.featureSchema.geometryType match {
      case None if geometryIsRequired =>
        throw ClientMessages.GEOMETRY_REQUIRED(parameter.name).asException
      case Some(t) if !types.contains(t) =>
        throw ClientMessages.INVALID_DATASET_GEOMETRY_TYPE(parameter.name, types, t).asException
      case _ =>
    }
  }

  /**
   * A dataset without time passes. Time that is present must still be one of the given types.
   */
  def requireTimeTypesOrNone(types: Seq[TimeType], features: FeatureRDD, parameter: Param[FeatureRDD])(implicit ctx: GAFunctionContext): Unit = {
    requireTimeTypes(types, features, parameter, timeIsRequired = false)
  }

  /**
   * This mirrors requireGeometryTypes, but the messages are keyed by the parameter's display name.
   */
  def requireTimeTypes(types: Seq[TimeType], features: FeatureRDD, parameter: Param[FeatureRDD], timeIsRequired: Boolean = true)
                      (implicit ctx: GAFunctionContext): Unit = {
    features.featureSchema.timeType match {
      case None if timeIsRequired =>
        throw ClientMessages.TIME_REQUIRED(parameter.description.displayName).asException
      case Some(t) if !types.contains(t) =>
        throw ClientMessages.INVALID_DATASET_TIME_TYPE(parameter.description.displayName, types, t).asException
      case _ =>
    }
  }

  /**
   * Explicit statistics get a RecordCount at the front unless prependCount is false or a count is
   * already there. Without explicit statistics, defaults are built from every attribute that is
   * not ignored (names compared case-insensitively) and is not a Date. Missing fields throw;
   * statistics that don't fit a field's type are dropped with a warning.
   */
  def getSummaryStatisticsOrDefault(paramValue: Option[Seq[SummaryStatistic]], summarySchema: FeatureSchema, ignoreFields: Seq[String] = Nil, prependCount: Boolean = true)
                                   (implicit ctx: GAFunctionContext): Seq[SummaryStatistic] = {
    val summaryStatistics = paramValue match {
      case Some(stats) if prependCount && !stats.exists(_.statistic == Statistic.RecordCount) =>
        // The count statistic has no field, so its field name is null.
        SummaryStatistic(Statistic.RecordCount, null) +: stats
      case Some(stats) =>
        stats
      case None =>
        val defaultSummaryFields = summarySchema.attributes.filter(f => !ignoreFields.exists(_.equalsIgnoreCase(f.name))).filter(_.dataType != AttributeDataType.Date)
        SummaryStatistic.getDefaults(defaultSummaryFields)
    }
    // verify stats parameter
    val missingFields = GPUtil.getMissingStatisticFields(summarySchema, summaryStatistics)
    // Fields are checked before the type filter below, because that filter assumes every named
    // field exists.
    if (missingFields.nonEmpty) throw ClientMessages.FIELDS_NOT_IN_DATASET(missingFields).asException
    // remove statistics not supported for the field type
    summaryStatistics.filter { stat =>
      // RecordCount is kept without a type lookup because it has no field name to look up.
      if (stat.statistic == Statistic.RecordCount) true else {
        val dataType = summarySchema.attributes(summarySchema.attributeIndex(stat.fieldName)).dataType
        // For example, Seq(Sum on a text field) becomes [RecordCount, Sum] above, then reduces to
        // [RecordCount] plus a warning if Sum is not valid for that type.
        if (stat.statistic.isValidForType(dataType)) true else {
          ctx.warn(ClientMessages.INVALID_STATISTIC_DATATYPE(stat.fieldName, stat.statistic.typeString))
          false
        }
      }
    }
  }

  def assertFieldsExist(targetSchema: FeatureSchema, fields: Seq[String]): Unit = {
    val missingFields = GPUtil.getMissingFields(targetSchema, fields)
    if (missingFields.nonEmpty) throw ClientMessages.FIELDS_NOT_IN_DATASET(missingFields).asException
  }

  /**
   * When timeStep is None, the result is None. Otherwise repeat and reference are always rewrapped
   * in Some, even if the reference came back unchanged.
   */
  def correctTimeReference(features: FeatureRDD, timeStep: Option[TimeCycle]): Option[TimeCycle] = timeStep.map { ts =>
    // If the dataset has a time reference, project the step reference from it to UTC.
    val reference = features.featureSchema.time.flatMap(_.timeReference).map { ref =>
      ts.reference.getProjected(ref, TimeReference.UTC)
    }.getOrElse(ts.reference)
    TimeCycle(ts.step, Some(ts.repeat), Some(reference))
  }

  /**
   * Returns the bufferer with a fresh aggregator. The warnings are registered through
   * ctx.onSuccess, so they are issued only when the function completes, from whatever codes the
   * aggregator holds by then.
   */
  def createBuffererWithMessageAggregator(bufferBy: GeometricBufferer.BufferBy, featureSchema: FeatureSchema, geodesic: Boolean, appendBufferDistance: Boolean)
                                         (implicit ctx: GAFunctionContext)= {
    try {
      val bufferer = GeometricBufferer(bufferBy, featureSchema, geodesic, appendBufferDistance)
      val messageAggregator = MessageAggregator(ctx.gaContext, 0L)
      ctx.onSuccess {
        // Each message code is a map key, so it yields at most one warning however often it was
        // recorded. Unknown codes are ignored.
        messageAggregator.value.map.foreach {
          case (GeometricBufferer.MessageCode.InvalidDistanceField, _) => ctx.warn(ClientMessages.INVALID_BUFFER_DISTANCE_FIELD)
          case (GeometricBufferer.MessageCode.NullOrEmptyDistance, _) => ctx.warn(ClientMessages.EMPTY_BUFFER_DISTANCE_FIELD)
          case (GeometricBufferer.MessageCode.ZeroDistance, _) => ctx.warn(ClientMessages.ZERO_BUFFER_DISTANCE_FIELD)
          case (GeometricBufferer.MessageCode.NegativeDistanceNonPolygon, _) => ctx.warn(ClientMessages.NEGATIVE_BUFFER_DISTANCE_NOT_POLYGON)
          case (GeometricBufferer.MessageCode.NegativeOrVerySmallDistance, _) => ctx.warn(ClientMessages.NEGATIVE_OR_SMALL_BUFFER_DISTANCE)
          case (GeometricBufferer.MessageCode.CannotConvert, _) => ctx.warn(ClientMessages.BUFFER_CANNOT_CONVERT)
          case (GeometricBufferer.MessageCode.NonLinear, _) => ctx.warn(ClientMessages.NONLINEAR_BUFFER_DISTANCE_FIELD)
          case _ =>
        }
      }
      (bufferer, messageAggregator)
    } catch {
      case e: MissingFieldsException =>
        throw ClientMessages.FIELDS_NOT_IN_DATASET(e.fields).asException
      case _: GeometricBufferer.InvalidBufferFieldTypeException =>
        throw ClientMessages.INVALID_FIELD_TYPE.asException
      case _: ArcadeException =>
        throw ClientMessages.BUFFER_EXPRESSION_INVALID.asException
      // Unlike the ArcadeException case, other failures keep their original exception as the
      // cause.
      case NonFatal(e) =>
        throw ClientMessages.BUFFER_EXPRESSION_INVALID.asException(e)
    }
  }

  /**
   * Turns an expression failure into a message that names the expression parameter. Exceptions
   * that are already localized pass through unchanged, as does any non-Arcade failure when
   * rewriteUnhandled is false.
   */
  def improveArcadeExpressionError(name: String, reason: Throwable, profileFeatures: Map[String, FeatureSchema] = Map.empty, rewriteUnhandled: Boolean = true): Throwable = {
    reason match {
      case e: LocalizableException =>
        e
      case e: MissingFieldsException =>
        ClientMessages.FIELDS_NOT_IN_DATASET(e.fields).asException
      case e: InvalidParametersException =>
        ClientMessages.EXPR_INVALID_FUNCTION_ARGS(name, e.getFunctionName).asException(e)
      case e: LeftHandAssignmentException =>
        ClientMessages.EXPR_INVALID_ASSIGNMENT(name).asException(e)
      case e: NotAFunctionException =>
        ClientMessages.EXPR_NOT_A_FUNCTION(name, e.getDescription).asException(e)
      case e: UndefinedReferenceException =>
        // Looks for a profile schema that has an attribute with the undefined name. For example,
        // variable speed found in profile feat suggests feat.speed; the first match found wins.
        profileFeatures.find {
          case (_, schema) => schema.hasAttribute(e.getVariableName)
        } match {
          case Some((profileFeatureName, _)) =>
            val suggestName = s"$profileFeatureName.${e.getVariableName}"
            ClientMessages.EXPR_UNDEFINED_REFERENCE_SUGGEST(name, e.getVariableName, suggestName).asException(e)
          case None =>
            ClientMessages.EXPR_UNDEFINED_REFERENCE(name, e.getVariableName).asException(e)
        }
      case _: ArcadeException =>
        ClientMessages.EXPR_INVALID(name).asException(reason)
      case _ if rewriteUnhandled =>
        ClientMessages.EXPR_INVALID(name).asException(reason)
      case _ =>
        reason
    }
  }

  /**
   * Attaches a default aggregation classification to the first attribute tagged as a record count.
   * Data with no geometry or no such attribute is returned unchanged.
   */
  def addDefaultRendererForRecordCount(features: FeatureRDD): FeatureRDD = {
    val countAttribute = features.featureSchema.attributes.find { attribute =>
      attribute.tags.contains(Statistic.RecordCount.on(null).fieldTag) // only the field tag is needed here
    }
    (features.featureSchema.geometryType, countAttribute) match {
      case (Some(geometryType), Some(attribute)) =>
        val classification = Some(renderer.ClassificationDef.defaultForAggregation(geometryType, attribute.name))
        val extendedProperties = ExtendedProperties(classificationDef = classification)
        extendedProperties.applyTo(features)
      case _ =>
        features
    }
  }

}
