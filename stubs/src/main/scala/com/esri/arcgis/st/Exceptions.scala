// Stand-in for the analytics engine's schema exceptions (com.esri.arcgis.st: MissingFieldsException, FieldTypeRequiredException).
package com.esri.arcgis.st

/** Fields named by an operation are not in the schema. */
class MissingFieldsException(val fields: Seq[String])
  extends Exception(s"Fields not found: ${fields.mkString(", ")}")

/** A field does not have one of the required data types. */
class FieldTypeRequiredException(val field: String, val actual: AttributeDataType, val required: Seq[AttributeDataType])
  extends Exception(s"Field '$field' is $actual; one of ${required.mkString(", ")} is required")
