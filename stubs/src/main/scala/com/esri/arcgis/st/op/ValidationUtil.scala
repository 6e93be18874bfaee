// Stand-in for the analytics engine's schema checks (com.esri.arcgis.st.op).
package com.esri.arcgis.st.op

import com.esri.arcgis.st.{AttributeDataType, FeatureSchema, FieldTypeRequiredException, MissingFieldsException}

/**
 * Checks of operator inputs against a schema.
 */
object ValidationUtil {

  /** Throws [[MissingFieldsException]] naming the fields the schema lacks. */
  def requireFieldsExist(schema: FeatureSchema, fields: Seq[String]): Unit = {
    val missing = fields.filterNot(schema.hasAttribute)
    if (missing.nonEmpty) throw new MissingFieldsException(missing)
  }

  /**
   * Throws [[MissingFieldsException]] when the field is absent, and [[FieldTypeRequiredException]]
   * when its type is not one of `allowed`.
   */
  def requireFieldType(schema: FeatureSchema, field: String, allowed: Seq[AttributeDataType]): Unit = {
    requireFieldsExist(schema, Seq(field))
    val dataType = schema.attributes(schema.attributeIndex(field)).dataType
    if (!allowed.contains(dataType)) throw new FieldTypeRequiredException(field, dataType, allowed)
  }
}
