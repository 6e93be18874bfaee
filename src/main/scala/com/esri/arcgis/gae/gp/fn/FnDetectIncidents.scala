/*
 * Defines a function that finds incidents in tracks of features with instant times, keyed by the
 * given track fields. execute builds a required start condition and an optional end condition from
 * expressions, then constructs an OperatorIncidentDetector over the input schema. If construction
 * fails, the error is rewritten as an expression error. The operator's result is wrapped as the
 * output FeatureRDD.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.gp.fn.FunctionUtil._
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.st.spark.tracks.OperatorIncidentDetector
import com.esri.arcgis.st.time.TimeType

import scala.util.control.NonFatal

object FnDetectIncidents extends GAFunction {
  val name = "DetectIncidents"
  val description = "Detect Incidents"
  val category = "Analysis"

  sealed trait OutputType extends ParamEnumeration
  object OutputType extends ParamEnumeration.Companion[OutputType] {
    case object AllFeatures extends OutputType
    case object Incidents   extends OutputType
    def values: Seq[OutputType] = Seq(AllFeatures, Incidents)
  }

  val pInputLayer              = InputParam[FeatureRDD]("inputLayer", "Input Features", true)
                                   .domainTimeTypes(TimeType.Instant)
  val pTrackFields             = InputParam[Seq[String]]("trackFields", "Track Fields", true)
                                   .domainFieldsExistInInput(pInputLayer)
  val pStartConditionExpression= InputParam[String]("startConditionExpression", "Start Condition Expression", true)
  val pEndConditionExpression  = InputParam[String]("endConditionExpression", "End Condition Expression")
  val pOutputMode              = InputParam[OutputType]("outputMode", "Output Mode")
                                    .withDefault(OutputType.AllFeatures)
  val pOutputLayer             = OutputParam[FeatureRDD]("output", "Output Features")

  override val parameters: Seq[Param[_]] = Seq(
    pInputLayer,
    pTrackFields,
    pStartConditionExpression,
    pEndConditionExpression,
    pOutputMode,
    pOutputLayer
  )

  override protected def execute(implicit context: GAFunctionContext, args: GAFunctionArgs): Unit = {
    val features = args.required(pInputLayer)
    val trackFields = args.required(pTrackFields)
    // Only an explicit AllFeatures returns every feature; Incidents, and also a None here, fall
    // through to incidents-only output.
    val returnIncidentsOnly = args(pOutputMode) match {
      case Some(OutputType.AllFeatures) => false
      case _ => true
    }
    // The start expression is required, so it is always wrapped in Some; both leading arguments
    // stay None.
    val startCondition = new OperatorIncidentDetector.IncidentCondition(None, None,
      Some(args.required(pStartConditionExpression))
    )
    // The end expression is optional and passed through as is, so None reaches the operator when
    // it is absent.
    val endCondition = new OperatorIncidentDetector.IncidentCondition(None, None, args(pEndConditionExpression))
    // Non-fatal constructor failures are rethrown through improveArcadeExpressionError, labelled
    // as a start or end condition problem, with the input schema bound to $feature; fatal errors
    // propagate unchanged.
    val operator = try {
      new OperatorIncidentDetector(features.featureSchema, null, trackFields, startCondition, endCondition, returnIncidentsOnly)
    } catch {
      case NonFatal(e) =>
        throw improveArcadeExpressionError("start or end condition", e,
          Map("$feature" -> features.featureSchema), false)
    }
    // The operator's output is wrapped with the context's gaContext so that later steps receive a
    // FeatureRDD.
    args.update(pOutputLayer, FeatureRDD( context.gaContext, operator.execute(features, null) ))
  }

}
