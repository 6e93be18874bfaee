// Stand-in for the analytics engine's field calculation operator (com.esri.arcgis.st.op).
package com.esri.arcgis.st.op

import com.esri.arcgis.st.op.CalculateFieldsOperator.FieldCalculation
import com.esri.arcgis.st.{Feature, FeatureSchema}

/**
 * Writes the result of each expression to its output field, adding the field when new.
 * Only attribute values change, never the features' count, geometry or time. No tool of the
 * toolboxes runs it, and it is not supported here.
 */
class CalculateFieldsOperator(inputSchema: FeatureSchema, calculations: Seq[FieldCalculation])
  extends BatchFeatureOperator {

  protected override def transformSchema(): FeatureSchema =
    throw new UnsupportedOperationException("CalculateFieldsOperator is not supported")

  override def execute(batch: TraversableOnce[Feature]): TraversableOnce[Feature] =
    throw new UnsupportedOperationException("CalculateFieldsOperator is not supported")
}

object CalculateFieldsOperator {

  /** One calculation: the `expression` whose result goes to `outField`. */
  case class FieldCalculation(outField: String, expression: String)

  /** An expression for `outputFieldName` that cannot be used with the input schema. */
  class InvalidFieldExpression(val outputFieldName: String, val reason: Throwable)
    extends Exception(s"Invalid expression for field '$outputFieldName'", reason)

  /** An expression whose result type cannot be stored in a field. */
  class InvalidExpressionResultType(message: String) extends Exception(message)
}
