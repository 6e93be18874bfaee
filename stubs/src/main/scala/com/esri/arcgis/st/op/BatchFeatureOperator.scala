// Stand-in for the analytics engine's feature operator base classes (com.esri.arcgis.st.op).
package com.esri.arcgis.st.op

import com.esri.arcgis.st.{Feature, FeatureSchema, PossibleChange}

/**
 * An operator that turns batches of features of one schema into features of `outputSchema`.
 * A runner calls `execute` once per partition, with the task's [[OperatorErrorHandler]] installed.
 */
trait FeatureOperator extends Serializable {

  /** The schema of the features `execute` returns. */
  def outputSchema: FeatureSchema

  /** Whether the operator may add or drop features; nothing here asks. */
  def changesCount: PossibleChange = PossibleChange.MayChange

  /** Whether the operator may change the features' spatial extent; nothing here asks. */
  def changesSpatialExtent: PossibleChange = PossibleChange.MayChange

  /** Whether the operator may change the features' temporal extent; nothing here asks. */
  def changesTemporalExtent: PossibleChange = PossibleChange.MayChange

  def execute(batch: TraversableOnce[Feature]): TraversableOnce[Feature]
}

/**
 * Base class of batch operators: the output schema is computed once, from `transformSchema`.
 */
abstract class BatchFeatureOperator extends FeatureOperator {

  protected def transformSchema(): FeatureSchema

  final lazy val outputSchema: FeatureSchema = transformSchema()
}
