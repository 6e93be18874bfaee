/*
 * Adds or overwrites one attribute field on a feature layer by evaluating an expression for each
 * feature. execute reads the arguments, resolves the field's type, builds a field-calculation
 * operator from the input schema, and runs it either grouped by track or over all features. The
 * resulting layer is stored in the output parameter. Per-feature failures go into an accumulating
 * error mode, and a success callback registered before the run turns them into warnings.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.gp.util.ErrorHandler
import com.esri.arcgis.gae.gp.{ClientMessages, InternalMessages}
import com.esri.arcgis.gae.l10n.{
  LocalizableException,
  LocalizableLogger
}
import com.esri.arcgis.gae.op.{AccumulatingErrorMode, STOperatorSparkRunner}
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.st.AttributeDataType
import com.esri.arcgis.st.op.OperatorErrorMode.FailAtPercentageThreshold
import com.esri.arcgis.st.op.fieldcalc.{
  AttributeCalculation,
  InvalidFieldExpression,
  OperatorCalculateFields
}

object FnCalculateField extends GAFunction {

  private val log = LocalizableLogger.forClass[FnCalculateField.type]

  val name = "CalculateField"
  val description = "Calculate Field"
  val category = "Analysis"

  /*
    Supported field data type
   */
  sealed abstract class FieldDataType(val dataType: AttributeDataType) extends ParamEnumeration
  /**
   * Each choice maps to one AttributeDataType, for example Double to Float64 and Integer to Int32.
   */
  object FieldDataType extends ParamEnumeration.Companion[FieldDataType] {
    case object Date extends FieldDataType(AttributeDataType.Date)
    case object Double extends FieldDataType(AttributeDataType.Float64)
    case object Integer extends FieldDataType(AttributeDataType.Int32)
    case object String extends FieldDataType(AttributeDataType.String)
    def values: Seq[FieldDataType] = Seq(Date, Double, Integer, String)
  }

  /*
    Parameters, both required and optional, are defined here as instances of
    the [[Param]] classes. This enables them to be converted to parameter
    info and values automatically. Note that [[GAFunctionArgs]] must be used
    to access the parameter values when executing the function.
   */
  val pInputLayer = InputParam[FeatureRDD]("inputLayer", "Input Layer",
    required = true)
  val pFieldName = InputParam[String]("fieldName", "Field Name",
    required = true)
  /**
   * Although declared required, execute reads this value as optional and falls back to the
   * existing field's type when it is absent.
   */
  val pFieldDataType = InputParam[FieldDataType]("dataType", "Data Type",
    required = true)
  val pExpression = InputParam[String]("expression", "Expression",
    required = true)
  val pTrackAware = InputParam[Boolean]("trackAware", "Track Aware")
  val pTrackFields = InputParam[Seq[String]]("trackFields", "Track Fields")
  val pOutputLayer = OutputParam[FeatureRDD]("output", "Output Layer")
  val parameters = Seq(pInputLayer, pFieldName, pFieldDataType, pExpression,
    pTrackAware, pTrackFields, pOutputLayer)

  override protected def execute(implicit context: GAFunctionContext, args: GAFunctionArgs): Unit = {
    val inputLayer = args.required(pInputLayer)
    val fieldName = args.required(pFieldName)
    // Whether the field already exists decides if its type can be taken from the schema instead of
    // the arguments.
    val existingField = inputLayer.featureSchema.hasAttribute(fieldName)
    val expression = args.required(pExpression)
    val trackAware = args(pTrackAware).getOrElse(false)
    // Track mode defaults to off, and it is rejected up front when the schema has no time.
    if (trackAware && inputLayer.featureSchema.time.isEmpty) {
      throw ClientMessages.TIME_REQUIRED_TRACK_AWARE.asException
    }
    // Lookup field's data type or use explicit data type if provided. Note that explicit
    // data type is applied to existing field as well as new field.
    val fieldType = args(pFieldDataType) match {
      case Some(dataType) => dataType.dataType
      // Reached only when no explicit type was given, so the existing attribute keeps its own
      // type.
      case None if existingField =>
        val fieldIndex = inputLayer.featureSchema.attributeIndex(fieldName)
        inputLayer.featureSchema.attributes(fieldIndex).dataType
      // A new field with no explicit type has no type to infer, so the call fails here.
      case _ =>
        throw ClientMessages.CALC_FIELD_FIELD_TYPE_REQUIRED.asException
    }
    // Create the calc operator
    val operator = try {
      OperatorCalculateFields(
        inputLayer.featureSchema,
        Seq(AttributeCalculation(fieldName, expression, Some(fieldType))),
        trackAware = trackAware)
    } catch {
      // An expression that fails when the operator is built is rethrown with a clearer message,
      // with $feature resolved against the input schema.
      case e: InvalidFieldExpression =>
        throw FunctionUtil.improveArcadeExpressionError(fieldName, e.reason,
          Map("$feature" -> inputLayer.featureSchema))
    }
    // Create error mode to accumulate errors
    val errorMode: AccumulatingErrorMode = AccumulatingErrorMode(
      context.gaContext.sparkContext,
      FailAtPercentageThreshold(0.5, 100))
    // Errors collect in the error mode while Spark runs the operator, and this callback reads them
    // only after the function succeeds.
    context.onSuccess("Show Accumulated Errors") {
      val errors = errorMode.accumulatedErrors
      if (errors.nonEmpty) {
        context.warn(ClientMessages.CALC_FIELD_TASK_ERRORS)
        errors.foreach { e =>
          e.key match {
            // Expression errors are improved using the field name. Results that are not
            // localizable go only to the internal log and not to the client.
            case "ARCADE" =>
              val improvedError =
                FunctionUtil.improveArcadeExpressionError(fieldName,
                  e.exception)
              improvedError match {
                case le: LocalizableException =>
                  context.warn(le.localizableMessage)
                case _ =>
                  log.warn(InternalMessages.GP_INTERNAL_ERROR(improvedError))
              }
            case _ =>
              ErrorHandler.getOrImproveExceptionMessage(e.exception) match {
                case Some(message) => context.warn(message)
                // Other errors that yield no improved message are dropped without a warning.
                case _ =>
              }
          }
        }
      }
    }
    if (trackAware) {
      // Track mode needs a non-empty list of track fields, and each named field must exist in the
      // input schema before the operator runs.
      val trackFields = args.required(pTrackFields)
      if (trackFields.isEmpty) {
        throw ClientMessages.FIELD_REQUIRED(pTrackFields.name).asException
      }
      FunctionUtil.assertFieldsExist(inputLayer.featureSchema, trackFields)
      // Execute the calc operator
      args.update(pOutputLayer,
        STOperatorSparkRunner.executeTrackOperator(
          inputLayer, trackFields, Nil, operator, errorMode))
    }
    else {
      // Execute the calc operator
      args.update(pOutputLayer,
        STOperatorSparkRunner.execute(inputLayer, operator, errorMode))
    }
  }
}
