/*
 * Detects incidents along feature tracks as a geoanalytics function. It reads an input layer with
 * instant time, the fields that group features into tracks, an output type, and the incident
 * definitions as a JSON string. `execute` parses the JSON into operator definitions and builds an
 * `OperatorFindTrackIncidents`. `STOperatorSparkRunner` runs that operator over the tracks, and
 * the result goes to the output parameter.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.gp.ClientMessages
import com.esri.arcgis.gae.gp.fn.FnDetectTrackIncidents.OutputType.{AllFeatures, Incidents}
import com.esri.arcgis.gae.op.STOperatorSparkRunner
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.st.op.tracks.OperatorFindTrackIncidents
import com.esri.arcgis.st.op.tracks.OperatorFindTrackIncidents.{IncidentExpressionDefinition => IncidentDefinition}
import com.esri.arcgis.st.time.TimeType.Instant
import org.json4s.jackson.JsonMethods.parse
import org.json4s.{DefaultFormats, Formats}

object FnDetectTrackIncidents extends GAFunction {

  /**
   * Mirrors one element of the incident definitions JSON; a missing `endCondition` key extracts as
   * None.
   */
  case class IncidentDefinitionInput(incidentName: String,
                                     startCondition: String,
                                     endCondition: Option[String]) {
    def toIncidentDefinition: IncidentDefinition = new IncidentDefinition(
      incidentName,
      startCondition,
      endCondition
    )
  }

  val name = "DetectTrackIncidents"
  val description = "Detect Track Incidents"
  val category = "Analysis"

  sealed trait OutputType extends ParamEnumeration

  object OutputType extends ParamEnumeration.Companion[OutputType] {
    case object AllFeatures extends OutputType
    case object Incidents extends OutputType
    def values: Seq[OutputType] = Seq(AllFeatures, Incidents)
  }

  val pInputLayer = InputParam[FeatureRDD]("inputLayer", "Input Features", required = true)
    .domainTimeTypes(Instant)

  val pTrackFields = InputParam[Seq[String]]("trackFields", "Track Fields", required = true)
    .domainFieldsExistInInput(pInputLayer)

  /**
   * Incidents sets `returnIncidentsOnly` to true for the operator; AllFeatures, the default, sets
   * it to false.
   */
  val pOutputType = InputParam[OutputType]("outputType", "Output Type", required = true)
    .withDefault(AllFeatures)

  /**
   * Expects a JSON array, for example [{"incidentName":"a","startCondition":"..."}], parsed in
   * `execute`.
   */
  val pIncidentDefinitions = InputParam[String]("incidentDefinitions", "Incident Definitions", required=true)

  val pOutput = OutputParam[FeatureRDD]("output", "Output Features")

  override val parameters: Seq[Param[_]] = Seq(
    pInputLayer,
    pTrackFields,
    pIncidentDefinitions,
    pOutputType,
    pOutput
  )

  override protected def execute(implicit context: GAFunctionContext, args: GAFunctionArgs): Unit = {
    val features = args.required(pInputLayer)
    val trackFields = args.required(pTrackFields)
    val returnIncidentsOnly = args.required(pOutputType) match {
      case AllFeatures => false
      case Incidents => true
    }
    // `extract` needs these implicit formats in scope to map JSON keys onto the case class fields.
    implicit val formats: Formats = DefaultFormats
    // Any exception from malformed JSON or missing required keys is rethrown as an
    // invalid-parameter client message naming this parameter.
    val incidentDefinitions = try {
      parse(args.required(pIncidentDefinitions)).extract[Seq[IncidentDefinitionInput]]
        .map(_.toIncidentDefinition)
    } catch {
      case e: Exception => throw ClientMessages.INVALID_PARAMETER(pIncidentDefinitions.name).asException(e)
    }

    val splitMethod = None
    val trackOperator = new OperatorFindTrackIncidents(features.featureSchema, incidentDefinitions, returnIncidentsOnly)
    val result = STOperatorSparkRunner.executeTrackOperator(features, trackFields, splitMethod, trackOperator)

    args.update(pOutput, result)
  }

}
