/*
 * Runs an overlay between two feature layers. It reads both layers, the chosen operation and the
 * overlap flag, then checks that the layers share a geometry type. If they do, it builds an
 * intersect or erase operator from the two schemas, runs it on both layers and stores the result
 * as the output feature layer. If they don't, it throws a client message naming both geometry
 * types and the operation.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.gp.ClientMessages
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.st.spark.overlay._

object FnOverlayLayers extends GAFunction {

  sealed trait OverlayOperation extends ParamEnumeration
  /**
   * The two operations offered for the overlay type parameter; values lists them for the
   * companion.
   */
  object OverlayOperation extends ParamEnumeration.Companion[OverlayOperation] {
    case object Intersect extends OverlayOperation
    case object Erase extends OverlayOperation

    def values: Seq[OverlayOperation] = Seq(Intersect, Erase)
  }

  val name = "OverlayLayers"
  val description = "Overlay Layers"
  val category = "Analysis"

  val pInputFeatures = InputParam[FeatureRDD]("inputLayer", "Input Features", true)
    .domainAnyGeometryRequired
  val pOverlayFeatures = InputParam[FeatureRDD]("overlayLayer", "Overlay Features", true)
    .domainAnyGeometryRequired
  val pOverlayType = InputParam[OverlayOperation]("overlayType", "Overlay Type", true)
    .withDefault(OverlayOperation.Intersect)
  /**
   * This is optional and defaults to true, and only the intersect operator receives it.
   */
  val pIncludeOverlaps = InputParam[Boolean]("includeOverlaps", "Include Overlaps", false)
    .withDefault(true)
  val pOutputFeatures = OutputParam[FeatureRDD]("output", "Output Features")

  /**
   * These are the parameters the function declares: four inputs followed by the output.
   */
  override val parameters = Seq(pInputFeatures, pOverlayFeatures, pOverlayType, pIncludeOverlaps, pOutputFeatures)

  override protected def execute(implicit context: GAFunctionContext, args: GAFunctionArgs): Unit = {
    val inputLayer = args.required(pInputFeatures)
    val overlayLayer = args.required(pOverlayFeatures)
    val overlayOperationType = args.required(pOverlayType)
    val includeOverlaps = args.required(pIncludeOverlaps)

    // both layers must share the same geometry type
    if (inputLayer.featureSchema.geometryType == overlayLayer.featureSchema.geometryType) {
      // Any value other than the two listed operations throws UnsupportedOperationException.
      val operator = overlayOperationType match {
        case OverlayOperation.Intersect =>
          // Intersect receives both schemas, an empty list, false and the overlap flag, while
          // erase receives only the two schemas.
          new OperatorIntersect(inputLayer.featureSchema, overlayLayer.featureSchema, Nil, false, includeOverlaps)
        case OverlayOperation.Erase =>
          new OperatorErase(inputLayer.featureSchema, overlayLayer.featureSchema)
        case _ => throw new UnsupportedOperationException("Invalid Overlay operation: " + overlayOperationType)
      }
      // The operator's result is wrapped as a FeatureRDD bound to the function's gaContext before
      // being set as the output.
      args.update(pOutputFeatures, FeatureRDD(context.gaContext, operator.execute(inputLayer, overlayLayer)))
    } else {
      // Geometry types are options, so a layer without one appears as null in the message.
      throw ClientMessages.OVERLAY_RELATIONSHIP_INVALID(
        inputLayer.featureSchema.geometryType.map(_.toString).orNull,
        overlayOperationType.toString,
        overlayLayer.featureSchema.geometryType.map(_.toString).orNull
      ).asException
    }
  }
}
