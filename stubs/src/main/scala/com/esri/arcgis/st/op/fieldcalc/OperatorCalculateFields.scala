// Stand-in for the analytics engine's typed field calculation operator (com.esri.arcgis.st.op.fieldcalc).
package com.esri.arcgis.st.op.fieldcalc

import com.esri.arcgis.st.arcade.{Arcade, ArcadeFunction, FeatureArgument}
import com.esri.arcgis.st.op.{BatchFeatureOperator, OperatorErrorHandler}
import com.esri.arcgis.st.op.tracks.TrackOperator
import com.esri.arcgis.st.{Attribute, AttributeDataType, Feature, FeatureSchema}

import scala.util.control.NonFatal

/**
 * One calculation: the `expression` whose result goes to `fieldName`, stored as `dataType`
 * (or the existing field's type).
 */
case class AttributeCalculation(fieldName: String, expression: String, dataType: Option[AttributeDataType] = None)

/** An expression for `fieldName` that cannot be used with the input schema. */
class InvalidFieldExpression(val fieldName: String, val reason: Throwable)
  extends Exception(s"Invalid expression for field '$fieldName'", reason)

/**
 * Writes each calculation's result to its field, in order, so a later expression sees the fields
 * of the earlier ones (`$feature`). A new field is added after the input's; an existing one takes
 * the calculation's type. The expressions are compiled here and raise [[InvalidFieldExpression]].
 * A feature whose expression fails gets null and is reported to the error handler with the key
 * "ARCADE". When `trackAware`, it runs per track (features of one track in time order), so the
 * expressions' track functions see the track's other features.
 */
class OperatorCalculateFields(val inputSchema: FeatureSchema,
                              val calculations: Seq[AttributeCalculation],
                              val trackAware: Boolean)
  extends BatchFeatureOperator with TrackOperator {

  /** Each calculation's field index and compiled expression, with the schema after it. */
  private val (steps, finalSchema) = calculations.foldLeft((Vector.empty[(Int, ArcadeFunction[Any])], inputSchema)) {
    case ((done, schema), calc) =>
      val fn = try {
        Arcade.function(calc.expression)
          .argument(FeatureArgument.DefaultFeatureArgumentName, new FeatureArgument(schema))
          .build[Any](calc.dataType.getOrElse(existingType(schema, calc)), singleValue = true)
      } catch {
        case NonFatal(e) => throw new InvalidFieldExpression(calc.fieldName, e)
      }
      val index = schema.attributeIndex(calc.fieldName)
      val next =
        if (index >= 0) schema.copy(attributes = schema.attributes.updated(index,
          schema.attributes(index).copy(dataType = calc.dataType.getOrElse(schema.attributes(index).dataType))))
        else schema.copy(attributes = schema.attributes :+ Attribute(calc.fieldName, calc.dataType.get))
      (done :+ (if (index >= 0) index else schema.attributes.size, fn), next)
  }

  private def existingType(schema: FeatureSchema, calc: AttributeCalculation): AttributeDataType = {
    val index = schema.attributeIndex(calc.fieldName)
    if (index < 0) throw new IllegalArgumentException(s"A data type is required for the new field '${calc.fieldName}'")
    schema.attributes(index).dataType
  }

  protected override def transformSchema(): FeatureSchema = finalSchema

  override def execute(batch: TraversableOnce[Feature]): TraversableOnce[Feature] =
    batch.toIterator.map(feature => calculate(feature, _(_)))

  override def executeTrack(track: Seq[Feature]): TraversableOnce[Feature] = {
    val ordered = track.toIndexedSeq
    ordered.indices.map { i =>
      calculate(ordered(i), (fn, current) => fn.inTrack(ordered.updated(i, current), i))
    }
  }

  /** The feature with each calculation's field set by `evaluate(function, feature so far)`. */
  private def calculate(feature: Feature, evaluate: (ArcadeFunction[Any], Feature) => Any): Feature = {
    val values = Array.ofDim[Any](finalSchema.attributes.size)
    Array.copy(feature.attributes, 0, values, 0, math.min(feature.attributes.length, values.length))
    val current = feature.copyFeature(values)
    steps.foreach { case (index, fn) =>
      values(index) = try evaluate(fn, current) catch {
        case NonFatal(e) =>
          OperatorErrorHandler.get().handleError("ARCADE", e)
          null
      }
    }
    current
  }
}

object OperatorCalculateFields {

  def apply(inputSchema: FeatureSchema,
            calculations: Seq[AttributeCalculation],
            trackAware: Boolean = false): OperatorCalculateFields =
    new OperatorCalculateFields(inputSchema, calculations, trackAware)
}
