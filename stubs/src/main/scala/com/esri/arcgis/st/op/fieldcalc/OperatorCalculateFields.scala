// Stand-in for the analytics engine's typed field calculation operator (com.esri.arcgis.st.op.fieldcalc).
package com.esri.arcgis.st.op.fieldcalc

import com.esri.arcgis.st.op.BatchFeatureOperator
import com.esri.arcgis.st.op.tracks.TrackOperator
import com.esri.arcgis.st.{AttributeDataType, Feature, FeatureSchema, PossibleChange}

/**
  * One calculation: the Arcade `expression` whose result goes to `fieldName`, stored as `dataType`
  * (or the existing field's type).
  */
case class AttributeCalculation(fieldName: String, expression: String, dataType: Option[AttributeDataType] = None)

/** An expression for `fieldName` that cannot be used with the input schema. */
class InvalidFieldExpression(val fieldName: String, val reason: Throwable)
  extends Exception(s"Invalid expression for field '$fieldName'", reason)

/**
  * Writes each calculation's result to its field. When `trackAware`, it runs per track (features
  * of one track in time order), so expressions can see the track's other features.
  */
class OperatorCalculateFields(val inputSchema: FeatureSchema,
                              val calculations: Seq[AttributeCalculation],
                              val trackAware: Boolean)
  extends BatchFeatureOperator with TrackOperator {

  protected override def transformSchema(): FeatureSchema =
    throw new UnsupportedOperationException("not done yet: OperatorCalculateFields schema")

  override def changesCount: PossibleChange = PossibleChange.NoChange

  override def changesSpatialExtent: PossibleChange = PossibleChange.NoChange

  override def changesTemporalExtent: PossibleChange = PossibleChange.NoChange

  override def execute(batch: TraversableOnce[Feature]): TraversableOnce[Feature] =
    throw new UnsupportedOperationException("not done yet: OperatorCalculateFields")

  override def executeTrack(track: Seq[Feature]): TraversableOnce[Feature] =
    throw new UnsupportedOperationException("not done yet: OperatorCalculateFields (track aware)")
}

object OperatorCalculateFields {

  def apply(inputSchema: FeatureSchema,
            calculations: Seq[AttributeCalculation],
            trackAware: Boolean = false): OperatorCalculateFields =
    new OperatorCalculateFields(inputSchema, calculations, trackAware)
}
