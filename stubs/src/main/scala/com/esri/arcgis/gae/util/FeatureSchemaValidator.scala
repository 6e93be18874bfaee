// Stand-in for the analytics engine's feature schema validator (com.esri.arcgis.gae.util.FeatureSchemaValidator).
package com.esri.arcgis.gae.util

import com.esri.arcgis.st.{Feature, FeatureSchema}

import scala.collection.mutable

/**
 * Checks features against their schema: attribute count, nulls in non-nullable attributes, and
 * geometry and time of the declared types. Each partition fills a [[FeatureSchemaValidator.PartialResult]];
 * the driver joins them into a [[FeatureSchemaValidator.ValidationResult]].
 */
object FeatureSchemaValidator {

  /** A kind of mismatch between features and schema. */
  sealed trait ValidationError extends Serializable {
    /** Describes the error, found in `count` features. */
    def getFriendlyMessage(schema: FeatureSchema, count: Long): String
  }

  case object AttributeCountMismatch extends ValidationError {
    def getFriendlyMessage(schema: FeatureSchema, count: Long): String =
      s"$count feature(s) do not have ${schema.attributes.size} attribute values"
  }

  case class NullNotAllowed(attributeIndex: Int) extends ValidationError {
    def getFriendlyMessage(schema: FeatureSchema, count: Long): String =
      s"$count feature(s) have no value for the non-nullable attribute '${schema.attributes(attributeIndex).name}'"
  }

  case object GeometryTypeMismatch extends ValidationError {
    def getFriendlyMessage(schema: FeatureSchema, count: Long): String =
      s"$count feature(s) have a geometry that is not of type ${schema.geometryType.orNull}"
  }

  case object TimeTypeMismatch extends ValidationError {
    def getFriendlyMessage(schema: FeatureSchema, count: Long): String =
      s"$count feature(s) have a time that is not of type ${schema.timeType.orNull}"
  }

  /** The errors found in some features, by kind, with how many features had each. */
  class PartialResult(val schema: FeatureSchema) extends Serializable {

    private[util] val counts = mutable.LinkedHashMap[ValidationError, Long]()

    private def found(e: ValidationError): Unit = counts(e) = counts.getOrElse(e, 0L) + 1

    def push(feature: Feature): Unit = {
      val values = feature.attributes
      if (values == null || values.length != schema.attributes.size) found(AttributeCountMismatch)
      else schema.attributes.indices.foreach { i =>
        if (values(i) == null && !schema.attributes(i).nullable) found(NullNotAllowed(i))
      }
      val geometry = feature.geometry
      if (geometry != null && !schema.geometryType.contains(geometry.getType)) found(GeometryTypeMismatch)
      val time = feature.time
      if (time != null && !schema.timeType.contains(time.timeType)) found(TimeTypeMismatch)
    }
  }

  /** All errors found, each with the number of features that had it. */
  case class ValidationResult(errors: Seq[(ValidationError, Long)])

  object ValidationResult {
    def fromPartials(partials: Seq[PartialResult]): ValidationResult = {
      val total = mutable.LinkedHashMap[ValidationError, Long]()
      partials.foreach(_.counts.foreach { case (e, n) => total(e) = total.getOrElse(e, 0L) + n })
      ValidationResult(total.toSeq)
    }
  }
}
