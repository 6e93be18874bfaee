// Stand-in for the analytics engine's join relationship specification (com.esri.arcgis.st.spark.join).
package com.esri.arcgis.st.spark.join

import com.esri.arcgis.st.{Feature, FeatureSchema}

import scala.util.Try

/**
 * When a join feature relates to a target feature: every given relation must hold.
 */
case class FeatureRelationship(xy: Option[SpatialRelationship] = None,
                               time: Option[TemporalRelationship] = None,
                               attributes: Seq[AttributeRelationship] = Nil) {

  /** Checks each attribute relationship against the two schemas. */
  def validate(target: FeatureSchema, join: FeatureSchema): Seq[Try[Unit]] =
    attributes.map(_.validate(target, join))

  /**
   * The relationship on a target feature and a join feature of the two schemas; distances are in
   * the units of the target's spatial reference.
   */
  def matcher(target: FeatureSchema, join: FeatureSchema): (Feature, Feature) => Boolean = {
    val spatial = xy.map(_.forSpatialReference(target.sref))
    val temporal = time
    val attributeMatchers = attributes.map(_.matcher(target, join))
    (t, j) => spatial.forall(_.test(t.geometry, j.geometry)) && temporal.forall(_.test(t.time, j.time)) &&
      attributeMatchers.forall(_(t, j))
  }
}
