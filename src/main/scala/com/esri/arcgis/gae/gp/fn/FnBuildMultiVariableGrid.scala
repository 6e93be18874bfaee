/*
 * Builds a grid of square or hexagonal bins and attaches variables computed from one or more input
 * feature layers to each bin. Execution parses the variableCalculations JSON into per-layer
 * variable definitions and checks each against its layer's schema. It turns each one into a
 * CalculatedVariable, picks a projected coordinate system for the grid, and generates the bin
 * features through MultiVariableGridGenerator. The result is optionally clipped and stored as the
 * output layer. Parsing or validation errors that already carry a client message code pass through
 * unchanged; any other non-fatal error is reported as an invalid variableCalculations parameter.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.gp.ClientMessageCodes.hasCode
import com.esri.arcgis.gae.gp.{ClientMessages, JobEnvironment}
import com.esri.arcgis.gae.l10n.{LocalizableException, LocalizableLogger}
import com.esri.arcgis.gae.op.mvgrid._
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.st.MissingFieldsException
import com.esri.arcgis.st.geometry._
import com.esri.arcgis.st.op.ValidationUtil
import com.esri.arcgis.st.stats.Statistic
import org.json4s.native.JsonMethods._
import org.json4s.{DefaultFormats, TypeHints, _}

import scala.collection.mutable.ListBuffer
import scala.util.control.NonFatal

//noinspection TypeAnnotation
object FnBuildMultiVariableGrid extends GAFunction {
  private val log = LocalizableLogger.forClass[FnBuildMultiVariableGrid.type]

  val name = "BuildMultiVariableGrid"
  val displayName = "Build Multi-Variable Grid"
  override val description = "Build Multi-Variable Grid"
  val category = "Analysis"

  import BinType._

  /**
   * When the bin type is omitted it defaults to Square; execute maps Square to GridType.Square and
   * Hexagon to GridType.Hex.
   */
  val pBinType = InputParam[BinType]("binType", "Output Bin Type", required = true)
    .withDefault(Square)
  val pBinSize = InputParam[Distance]("binSize", "Bin Size", required = true).domainBinSize
  /**
   * Each layer definition picks its layer by zero-based position in this sequence.
   */
  val pInputLayers = InputParam[Seq[FeatureRDD]]("inputLayers", "Input Layers", required = true)
  /**
   * A JSON array of objects, each with a layer index and a list of variables whose "type" field
   * selects the variable kind.
   */
  val pVariables = InputParam[String]("variableCalculations", "Variable Calculations", required = true)
  val pOutFeatures = OutputParam[FeatureRDD]("output", "Output Layer")

  override val parameters: Seq[Param[_]] = Seq(pBinType, pBinSize, pInputLayers, pVariables, pOutFeatures)

  override protected def execute(implicit context: GAFunctionContext,
                                 args: GAFunctionArgs): Unit = {
    implicit val webgisContext = context.webgisContext
    val binSize = args.required(pBinSize)
    val binType = args.required(pBinType)
    val gridType = binType match {
      case Square => GridType.Square
      case Hexagon => GridType.Hex
    }
    // For example, 500 meter bins give a 5000 meter fallback for the nearest-feature variables.
    val defaultSearchDistance = binSize * 10
    val inputLayers = args.required(pInputLayers)
    // Variables are collected in the order they appear in the JSON and passed to the grid
    // definition in that order.
    val attributes = ListBuffer[CalculatedVariable]()
    val geodesic = false
    try {
      parseAttributeOverlayDefinition(args.required(pVariables))
        .foreach { layerOverlayDef =>
          log.debug(s"Found layer definition with attributes ${layerOverlayDef.variables.map(_.outFieldName).mkString("[",",","]")}")
          // An index outside inputLayers throws here, and the outer handler reports it as an
          // invalid variableCalculations parameter.
          val layerRDD = inputLayers(layerOverlayDef.layer)
          // variables are computed from the layer's geometry, so the layer must have one
          if (layerRDD.featureSchema.geometry.isEmpty) {
            throw ClientMessages.GEOMETRY_REQUIRED(pInputLayers.name).asException
          }
          layerOverlayDef.variables.foreach { attribute =>
            try {
              attribute match {
                case VariableDefinition.DistanceToNearest(outFieldName, filter, searchDistanceScalar,
                searchDistanceUnit) =>
                  log.debug(s"Found variable definition '$outFieldName' of type 'DistanceToNearest'")
                  val searchDistance = getSearchDistance(
                    searchDistanceScalar, searchDistanceUnit, outFieldName, required = true)
                    .getOrElse(defaultSearchDistance)
                  attributes += new DistanceToNearest(searchDistance).mkVariable(
                    layerRDD, outFieldName, filter)

                case VariableDefinition.AttributeOfNearest(outFieldName, filter, attributeField, searchDistanceScalar,
                searchDistanceUnit) =>
                  log.debug(s"Found variable definition '$outFieldName' of type 'AttributeOfNearest'")
                  // The attribute to copy from the nearest feature must exist in the layer before
                  // the variable is built.
                  ValidationUtil.requireFieldsExist(layerRDD.featureSchema, Seq(attributeField))
                  val searchDistance = getSearchDistance(searchDistanceScalar, searchDistanceUnit,
                    outFieldName, required = true).getOrElse(defaultSearchDistance)
                  attributes += new AttributeOfNearest(attributeField, searchDistance)
                    .mkVariable(layerRDD, outFieldName, filter)

                case VariableDefinition.AttributeSummaryOfRelated(outFieldName, filter, statisticType, statisticField,
                searchDistanceScalar, searchDistanceUnit) =>
                  log.debug(s"Found variable definition '$outFieldName' of type 'AttributeSummaryOfRelated'")
                  // Passing required = false lets a summary omit both distance and unit, in which
                  // case None reaches AttributeSummaryOfRelated.
                  val searchDistance = getSearchDistance(searchDistanceScalar, searchDistanceUnit,
                    outFieldName, required = false)
                  val statistic = Statistic.fromTypeString(statisticType)
                  // When a statistic field is named, it must exist in the layer and its data type
                  // must suit the statistic, otherwise a field or data-type error is thrown.
                  statisticField.foreach { fieldName =>
                    val fieldIndex = layerRDD.featureSchema.attributeIndex(fieldName)
                    if (fieldIndex < 0) {
                      throw new MissingFieldsException(Seq(fieldName))
                    }
                    else if (!statistic.isValidForType(
                      layerRDD.featureSchema.attributes(fieldIndex).dataType)) {
                      throw ClientMessages.INVALID_STATISTIC_DATATYPE(fieldName,
                        statistic.typeString).asException
                    }
                  }
                  attributes += new AttributeSummaryOfRelated(statistic, statisticField, searchDistance)
                    .mkVariable(layerRDD, outFieldName, filter)
              }
            } catch {
              case e: LocalizableException if hasCode(e) => throw e
              case NonFatal(t) => throw t
            }
          }
        }
    } catch {
      // JSON syntax errors, unknown type hints, bad layer indexes and other uncoded failures all
      // end up here and are wrapped with the original error as cause.
      case e: LocalizableException if hasCode(e) => throw e
      case NonFatal(t) => throw ClientMessages
        .INVALID_PARAMETER(pVariables.name).asException(t)
    }
    log.debug("Adding the following attributes...")
    for (attr <- attributes) log.debug("-" + attr)
    // A projected processing coordinate system from the job environment wins; otherwise the
    // layers' own coordinate system is tried, then the default.
    val sref = JobEnvironment.getOption.flatMap(_.processSR) match {
      case Some(processSR) if processSR.isProjected =>
        log.debug(s"Grid coordinate system set to ${processSR
          .getLatestID} from processSR")
        processSR
      case _ =>
        // use inputLayers sref if there is only one sref and it is a projected one
        val layersSRs = inputLayers.map(_.featureSchema.sref).distinct
        layersSRs match {
          case Seq(Some(layersSR)) if layersSR.isProjected =>
            log.debug(s"Grid coordinate system set to ${layersSR
              .getLatestID} from layers")
            layersSR
          case _ =>
            // use default
            context.warn(ClientMessages.PROJECT_FOR_BIN_ANALYSIS)
            FunctionUtil.DefaultBinProjection
        }
    }
    val definition = new MultiVariableGridDefinition(gridType,
      Point2D(0.0, 0.0), binSize, sref, geodesic, None, attributes)
    val builder = MultiVariableGridGenerator(definition)
    // Declared as var so the optional clip below can replace it.
    var result = FeatureRDD.fromFeatureSchemaRDD(builder.buildFeatures())
    // Bins generated beyond a pannable coordinate system's extent are cut back to that extent's
    // envelope.
    if (sref.isPannable) {
      log.debug(s"Clipping result to pannable extent ${sref.getPannableExtent.toEnvelope}")
      result = result.clip(sref.getPannableExtent.toEnvelope)
    }
    args.update(pOutFeatures, result)
  }

  /**
   * Both value and unit must be present to build a Distance, which is rejected if negative or if
   * its unit is empty. Both absent returns None only when not required. Any other mix throws
   * naming searchDistance, so a value with no unit, e.g. (Some(5.0), None), fails, as does (None,
   * None) when required.
   */
  def getSearchDistance(distance: Option[Double], unit: Option[String],
                        variableName: String, required: Boolean): Option[Distance] = {
    (distance, unit) match {
      case (Some(d), Some(u)) =>
        val dist = Distance(d, u)
        if (dist.isNegative) {
          throw ClientMessages.MVG_VARIABLE_PROP_INVALID("searchDistance", variableName).asException
        }
        if (dist.unit.isEmpty) {
          throw ClientMessages.MVG_VARIABLE_PROP_INVALID("searchDistanceUnit", variableName).asException
        }
        Some(dist)
      case (None, None) if !required => None
      case _ =>
        throw ClientMessages.MVG_VARIABLE_PROP_INVALID("searchDistance", variableName).asException
    }
  }

  /**
   * The custom formats read the "type" field of each variable object and map it through classFor
   * to one of three case classes; an unrecognised type yields None, so extraction fails and
   * execute reports an invalid parameter. Only reading is done here, so classFor is the hook that
   * extraction uses.
   */
  def parseAttributeOverlayDefinition(json: String): Seq[LayerOverlayDefinition] = {
    implicit val formats = new DefaultFormats {
      override val typeHintFieldName = "type"
      override val typeHints = new TypeHints {
        def hintFor(clazz: Class[_]): String = ???

        def classFor(hint: String) = hint match {
          case "AttributeSummaryOfRelated" => Some(classOf[VariableDefinition.AttributeSummaryOfRelated])
          case "DistanceToNearest" => Some(classOf[VariableDefinition.DistanceToNearest])
          case "AttributeOfNearest" => Some(classOf[VariableDefinition.AttributeOfNearest])
          case _ => None
        }

        val hints: List[Class[_]] = List(classOf[VariableDefinition.AttributeSummaryOfRelated],
          classOf[VariableDefinition.DistanceToNearest], classOf[VariableDefinition.AttributeOfNearest])
      }
    }
    parse(json).extract[Seq[LayerOverlayDefinition]]
  }

  /**
   * layer is the zero-based position in inputLayers; variables holds the variables computed from
   * that layer.
   */
  case class LayerOverlayDefinition(layer: Int, variables: Seq[VariableDefinition])

  /**
   * outFieldName names the field that receives the computed value in the output bins.
   */
  sealed trait VariableDefinition {
    def outFieldName: String
  }

  object VariableDefinition {

    /**
     * statisticType is resolved with Statistic.fromTypeString; statisticField may be absent, and
     * the search distance is optional as a pair.
     */
    case class AttributeSummaryOfRelated(outFieldName: String,
                                         filter: Option[String],
                                         statisticType: String,
                                         statisticField: Option[String],
                                         searchDistance: Option[Double],
                                         searchDistanceUnit: Option[String])
      extends VariableDefinition

    /**
     * Both search distance fields must be given together; execute rejects them if either is
     * missing.
     */
    case class DistanceToNearest(outFieldName: String,
                                 filter: Option[String],
                                 searchDistance: Option[Double],
                                 searchDistanceUnit: Option[String])
      extends VariableDefinition

    /**
     * attributeField must name an existing field of the layer, and the search distance pair is
     * required as for DistanceToNearest.
     */
    case class AttributeOfNearest(outFieldName: String,
                                  filter: Option[String],
                                  attributeField: String,
                                  searchDistance: Option[Double],
                                  searchDistanceUnit: Option[String])
      extends VariableDefinition

  }

}
