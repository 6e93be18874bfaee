// Stand-in for the analytics engine's overlay operators (com.esri.arcgis.st.spark.overlay).
package com.esri.arcgis.st.spark.overlay

import com.esri.arcgis.st.FeatureSchema
import com.esri.arcgis.st.spark.FeatureSchemaRDD

/**
  * An overlay of input features with overlay features of the same geometry type.
  */
abstract class OverlayOperator(val inputSchema: FeatureSchema, val overlaySchema: FeatureSchema) extends Serializable {

  def execute(input: FeatureSchemaRDD, overlay: FeatureSchemaRDD): FeatureSchemaRDD
}

/**
  * The intersections of each input feature with each overlay feature, with the attributes of both.
  */
class OperatorIntersect(inputSchema: FeatureSchema,
                        overlaySchema: FeatureSchema,
                        val outputFields: Seq[String],
                        val outputLowerDimension: Boolean,
                        val includeOverlaps: Boolean) extends OverlayOperator(inputSchema, overlaySchema) {

  override def execute(input: FeatureSchemaRDD, overlay: FeatureSchemaRDD): FeatureSchemaRDD =
    throw new UnsupportedOperationException("not done yet: OperatorIntersect")
}

/**
  * Each input feature minus the overlay features it overlaps, with the input attributes.
  */
class OperatorErase(inputSchema: FeatureSchema, overlaySchema: FeatureSchema)
  extends OverlayOperator(inputSchema, overlaySchema) {

  override def execute(input: FeatureSchemaRDD, overlay: FeatureSchemaRDD): FeatureSchemaRDD =
    throw new UnsupportedOperationException("not done yet: OperatorErase")
}
