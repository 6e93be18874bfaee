// Stand-in for the analytics engine's attribute join conditions (com.esri.arcgis.st.spark.join).
package com.esri.arcgis.st.spark.join

import com.esri.arcgis.st.FeatureSchema

import scala.util.Try

/**
  * A condition on the attributes of a target feature and a join feature.
  */
abstract class AttributeRelationship extends Serializable {

  /** Whether the condition fits the two schemas (fields exist, types compare). */
  def validate(target: FeatureSchema, join: FeatureSchema): Try[Unit]
}

object AttributeRelationship {

  /** Parses the tool's attribute relationship parameter. */
  def apply(spec: String): Seq[AttributeRelationship] =
    throw new UnsupportedOperationException("not done yet: attribute relationship parsing")
}

/**
  * An Arcade condition over `$target` and `$join`.
  */
class ExpressionRelationship(val expression: String) extends AttributeRelationship {

  override def validate(target: FeatureSchema, join: FeatureSchema): Try[Unit] =
    throw new UnsupportedOperationException("not done yet: ExpressionRelationship validation")
}

/**
  * A comparison whose operator does not apply to the two fields' types.
  */
class InvalidRelationshipException(val operator: String, val targetType: String, val joinType: String)
  extends Exception(s"Operator '$operator' cannot compare $targetType with $joinType")
