/*
 * Builds panel data by joining the join layer to the target layer, then grouping, time-slicing and
 * summarizing the matches. Execute turns the optional spatial choice and attribute string into a
 * FeatureRelationship and rejects the case where neither is given. It then picks statistics,
 * defaulting from the join schema, and moves the time step into the target's time reference.
 * Finally it chains group, panelize and summarize and stores the result as the output layer.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.gp.ClientMessages._
import com.esri.arcgis.gae.op.join.WrapFeatureJoin
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.gae.{relate => GAERelate}
import com.esri.arcgis.st.geometry.Distance
import com.esri.arcgis.st.spark.join.{AttributeRelationship, FeatureRelationship}
import com.esri.arcgis.st.stats.SummaryStatistic
import com.esri.arcgis.st.time.{TimeCycle, TimeReference}

object FnCreatePanelData extends GAFunction {
  val name = "CreatePanelData"
  val description = "Create Panel Data"
  val category = "Analysis"

  val pSpatialRelationship = InputParam[String]("spatialRelationship", "Spatial Relationship", required = false)
    .withChoiceList(Seq("Intersect","Contains","Within","Crosses","Touches","Overlaps","PlanarNear"))
  /**
   * Target features must carry time, and must also carry geometry whenever a spatial relationship
   * is chosen; the join layer has the same geometry rule.
   */
  val pTargetFeatures = InputParam[FeatureRDD]("targetLayer", "Target Features", required = true)
    .domainAnyTimeRequired
    .domainAnyGeometryRequiredIfDefined(pSpatialRelationship)
  val pJoinFeatures = InputParam[FeatureRDD]("joinLayer", "Join Features", required = true)
    .domainAnyGeometryRequiredIfDefined(pSpatialRelationship)
  /**
   * Fields are checked against the join layer because the statistics summarize joined features.
   */
  val pSummaryStatistics = InputParam[Seq[SummaryStatistic]]("summaryFields", "Summary Statistics",required = false)
    .domainFieldsExistInInput(pJoinFeatures)
  val pSpatialDistance = InputParam[Distance]("spatialNearDistance", "Near Spatial Distance", required = false)
  val pAttributeRelationships = InputParam[String]("attributeRelationship", "Attribute Relationships", required = false)
  val pTimeStep = InputParam[TimeCycle]("timeStep", "Time Step", required = true)
  val pOutputFeatures = OutputParam[FeatureRDD]("output", "Output Features")

  val parameters = Seq(pTargetFeatures, pJoinFeatures, pSummaryStatistics, pSpatialRelationship, pSpatialDistance,
    pAttributeRelationships, pTimeStep, pOutputFeatures)

  def execute(implicit ctx: GAFunctionContext, args: GAFunctionArgs): Unit = {
    val target = args.required(pTargetFeatures)
    val join = args.required(pJoinFeatures)

    // Unset gives None; both near cases throw if pSpatialDistance is missing, and any other
    // unknown name throws.
    val spatialRelationship = args(pSpatialRelationship).map {
      case "Intersect"       => GAERelate.xy.intersects
      case "Contains"        => GAERelate.xy.contains
      case "Within"          => GAERelate.xy.within
      case "Crosses"         => GAERelate.xy.crosses
      case "Touches"         => GAERelate.xy.touches
      case "Overlaps"        => GAERelate.xy.overlaps
      case "GeodesicNear"    =>
        val distance = args(pSpatialDistance).getOrElse(throw new IllegalArgumentException("Near spatial relationship requires a distance"))
        GAERelate.xy.nearGeodesic(distance)
      case "PlanarNear"    =>
        val distance = args(pSpatialDistance).getOrElse(throw new IllegalArgumentException("Near spatial relationship requires a distance"))
        GAERelate.xy.nearPlanar(distance)
      case _ => throw new IllegalArgumentException("Unsupported spatial relationship")
    }

    val attributeRelationship = args(pAttributeRelationships).map(AttributeRelationship.apply)

    val relationship = FeatureRelationship(spatialRelationship, None, attributeRelationship.getOrElse(Nil))
    // Both relationship parameters are optional, so omitting both reaches this client-message
    // exception.
    if (relationship.xy.isEmpty && relationship.attributes.isEmpty) throw RELATIONSHIP_REQUIRED_FOR_JOIN.asException

    // Without explicit statistics, defaults are derived from the join layer's schema.
    val summaryStatistics = FunctionUtil.getSummaryStatisticsOrDefault(args(pSummaryStatistics), join.featureSchema)

    val featureJoin = WrapFeatureJoin(target, join, relationship)

    // Re-anchor the time step reference in the target's time reference, if it has one
    val timeStep = args(pTimeStep).map { ts =>
      // The step's reference is projected from UTC into the target's time reference; a target
      // without one keeps the step's reference.
      val reference = target.metadata.timeReference.map(ts.reference.getProjected(_, TimeReference.UTC)).getOrElse(ts.reference)
      // pTimeStep is declared required, which the trailing get relies on.
      TimeCycle(ts.step, Some(ts.repeat), Some(reference))
    }.get

    // The panelized, summarized join becomes the output layer.
    val joined = featureJoin.group.panelize(timeStep).summarize(summaryStatistics)
    args(pOutputFeatures) = joined
  }
}
