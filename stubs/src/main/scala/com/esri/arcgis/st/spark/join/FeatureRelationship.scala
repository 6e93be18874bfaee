// Stand-in for the analytics engine's join relationship specification (com.esri.arcgis.st.spark.join).
package com.esri.arcgis.st.spark.join

import com.esri.arcgis.st.FeatureSchema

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
}
