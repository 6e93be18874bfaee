// Stand-in for the analytics engine's attribute join conditions (com.esri.arcgis.st.spark.join).
package com.esri.arcgis.st.spark.join

import com.esri.arcgis.st.arcade.{Arcade, FeatureArgument}
import com.esri.arcgis.st.{AttributeDataType, Feature, FeatureSchema, MissingFieldsException, NumericDataType}
import org.json4s._
import org.json4s.jackson.JsonMethods.parse

import scala.util.{Failure, Success, Try}

/**
 * A condition on the attributes of a target feature and a join feature.
 */
abstract class AttributeRelationship extends Serializable {

  /** Whether the condition fits the two schemas (fields exist, types compare). */
  def validate(target: FeatureSchema, join: FeatureSchema): Try[Unit]

  /** The condition on features of the two schemas (validated first). */
  def matcher(target: FeatureSchema, join: FeatureSchema): (Feature, Feature) => Boolean
}

object AttributeRelationship {

  /**
   * Parses the tool's attribute relationship parameter, a JSON array of
   * `{"targetField": "a", "operator": "equal", "joinField": "b"}`; "equal" (any case) is the operator.
   */
  def apply(spec: String): Seq[AttributeRelationship] = parse(spec) match {
    case JArray(items) => items.map { item =>
      def text(key: String): String = item \ key match {
        case JString(s) if s.trim.nonEmpty => s.trim
        case _ => throw new IllegalArgumentException(s"Attribute relationship needs '$key': $spec")
      }
      text("operator") match {
        case op if op.equalsIgnoreCase("equal") => new FieldEquality(text("targetField"), text("joinField"))
        case op => throw new IllegalArgumentException(s"Unknown attribute relationship operator '$op'")
      }
    }
    case _ => throw new IllegalArgumentException(s"Attribute relationship is not a JSON array: $spec")
  }
}

/**
 * The target's `targetField` equals the join's `joinField`: both strings, both numbers (compared as
 * numbers) or both dates. A null equals nothing.
 */
class FieldEquality(val targetField: String, val joinField: String) extends AttributeRelationship {

  override def validate(target: FeatureSchema, join: FeatureSchema): Try[Unit] = {
    val missing = Seq(targetField).filterNot(target.hasAttribute) ++ Seq(joinField).filterNot(join.hasAttribute)
    if (missing.nonEmpty) Failure(new MissingFieldsException(missing))
    else {
      val targetType = target.attributes(target.attributeIndex(targetField)).dataType
      val joinType = join.attributes(join.attributeIndex(joinField)).dataType
      def kind(t: AttributeDataType): Any = if (t.isInstanceOf[NumericDataType]) "number" else t
      if (kind(targetType) == kind(joinType)) Success(())
      else Failure(new InvalidRelationshipException("equal", targetType.toString, joinType.toString))
    }
  }

  override def matcher(target: FeatureSchema, join: FeatureSchema): (Feature, Feature) => Boolean = {
    val (t, j) = (target.attributeIndex(targetField), join.attributeIndex(joinField))
    (tf, jf) => (tf(t), jf(j)) match {
      case (null, _) | (_, null) => false
      case (a: java.lang.Number, b: java.lang.Number) => a.doubleValue == b.doubleValue
      case (a, b) => a == b
    }
  }

  override def toString: String = s"$targetField = $joinField"
}

/**
 * A condition over `$target` and `$join`.
 */
class ExpressionRelationship(val expression: String) extends AttributeRelationship {

  /** The condition over `$target` and `$join`; errors in the expression are raised here. */
  private def condition(target: FeatureSchema, join: FeatureSchema) =
    Arcade.function(expression).argument("$target", new FeatureArgument(target))
      .argument("$join", new FeatureArgument(join)).buildCondition()

  override def validate(target: FeatureSchema, join: FeatureSchema): Try[Unit] = Try(condition(target, join))

  override def matcher(target: FeatureSchema, join: FeatureSchema): (Feature, Feature) => Boolean = {
    val test = condition(target, join)
    (t, j) => test.applyAll(Seq(t, j))
  }
}

/**
 * A comparison whose operator does not apply to the two fields' types.
 */
class InvalidRelationshipException(val operator: String, val targetType: String, val joinType: String)
  extends Exception(s"Operator '$operator' cannot compare $targetType with $joinType")
