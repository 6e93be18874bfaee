/*
 * Unit tests of the WriteUtils schema comparison that an append relies on. They check which field
 * differences count as mismatches, and how fields split into missing, extra and mismatched ones.
 */
package com.esri.arcgis.gae.ags.datastore.managed

import com.esri.arcgis.gae.ags.datastore.managed.WriteUtils._
import com.esri.arcgis.st.{Attribute, AttributeDataType, FeatureSchema}
import org.junit.Assert._
import org.junit.Test

/** The schema-matching rules an append rests on. */
class WriteUtilsTest {

  private def schema(attributes: Attribute*) = FeatureSchema(attributes, None, None)

  /**
   * Int32 into Float64 widens and is accepted; Int64 into Int16 narrows and is reported. A
   * nullable field appended into a required one is reported too.
   */
  @Test def widensNumbersButRefusesNarrowingOtherTypesAndNullsIntoRequiredFields(): Unit = {
    val current = schema(Attribute("count", AttributeDataType.Float64, nullable = true),
      Attribute("code", AttributeDataType.Int16, nullable = true), Attribute("name", AttributeDataType.String, nullable = false))
    val appended = schema(Attribute("count", AttributeDataType.Int32, nullable = true),
      Attribute("code", AttributeDataType.Int64, nullable = true), Attribute("name", AttributeDataType.String, nullable = true))
    // Each mismatch lists the current schema's value first and the appended one second; count is
    // absent because its change widens.
    assertEquals(Map(
      "code" -> Seq(TypeMismatch(AttributeDataType.Int16.toString, AttributeDataType.Int64.toString)),
      "name" -> Seq(NullabilityMismatch("false", "true"))), findMismatchedFields(appended, current))
  }

  @Test def separatesMissingExtraAndMismatchedFields(): Unit = {
    val current = schema(Attribute("a", AttributeDataType.String, nullable = true), Attribute("b", AttributeDataType.Int32, nullable = true))
    val appended = schema(Attribute("b", AttributeDataType.String, nullable = true), Attribute("c", AttributeDataType.String, nullable = true))
    val result = findMissingExtraMisMatchedFields(appended, current)
    // a exists only in current, so it is missing; c exists only in the appended schema, so it is
    // extra; b is in both, as String against Int32, so it is mismatched.
    assertEquals((Seq("a"), Seq("c"), Set("b")), (result.missingFields, result.extraFields, result.mismatchedFields.keySet))
    // A schema that shares no field with current has nothing to mismatch.
    assertTrue(findMissingExtraMisMatchedFields(schema(Attribute("x", AttributeDataType.Int32, nullable = true)), current)
      .mismatchedFields.isEmpty)
  }
}
