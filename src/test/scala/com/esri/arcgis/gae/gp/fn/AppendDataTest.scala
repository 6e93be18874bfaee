/*
 * Appends test files to fresh hosted layers and checks the record counts, the field mapping and
 * the errors. Each test first copies points4.json into a new layer whose name ends in
 * System.nanoTime, so each call gets its own layer. It then runs AppendData against that layer's
 * URL and reads the result back through DescribeDataset or the layer's features.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.gp.GPRun._
import org.json4s._
import org.json4s.jackson.JsonMethods.parse
import org.junit.Assert._
import org.junit.Test

/** Features appended to hosted layers of both managed data stores. */
class AppendDataTest {

  /**
   * Returns the URL printed for the output parameter of CopyToDataStore. Extra values, such as a
   * context choosing the relational store, are appended after the defaults.
   */
  private def hostedLayer(values: (String, String)*): String = output(tools("CopyToDataStore",
    Seq("inputLayer" -> file("points4.json"), "outputName" -> ("app" + System.nanoTime)) ++ values: _*)._2, "output")

  private def append(url: String, appendLayer: String, values: (String, String)*): (Int, Seq[String]) =
    tools("AppendData", Seq("inputLayer" -> s"""{"url": "$url"}""", "appendLayer" -> file(appendLayer)) ++ values: _*)

  /**
   * Parses the JSON description printed as output and picks its recordCount, so a missing count
   * gives JNothing and fails the comparison instead of throwing.
   */
  private def recordCount(url: String): JValue =
    parse(output(tools("DescribeDataset", "inputLayer" -> s"""{"url": "$url"}""")._2, "output")) \ "recordCount"

  @Test def appendsToASpatiotemporalLayer(): Unit = {
    val url = hostedLayer()
    assertEquals(0, append(url, "append3.json")._1)
    // points4.json copies 4 features, as CopyToDataStoreTest checks, so a count of 7 means the
    // append added 3.
    assertEquals(JInt(7), recordCount(url))
  }

  @Test def appendsToARelationalLayer(): Unit = {
    val url = hostedLayer("context" -> """{"dataStore":"relational"}""")
    assertEquals(0, append(url, "append3.json")._1)
    assertEquals(JInt(7), recordCount(url))
  }

  @Test def mapsFieldsFromAnotherFieldAndFromAnExpression(): Unit = {
    val url = hostedLayer()
    val mapping = """[{"inputLayerField": "name", "mappingType": "AppendField", "mappingValue": "label"},
      {"inputLayerField": "size", "mappingType": "Expression", "mappingValue": "$feature.a + $feature.b"}]"""
    assertEquals(0, append(url, "append_mapped.json", "fieldMapping" -> mapping)._1)
    // Keeps only the features whose name is m1 or m2, as (name, size) pairs, and the set
    // comparison ignores their order.
    val appended = HostedLayer.features(url).map(_ \ "attributes")
      .collect { case a if (a \ "name") == JString("m1") || (a \ "name") == JString("m2") => (a \ "name", a \ "size") }
    assertEquals(Set((JString("m1"), JDouble(3.0)), (JString("m2"), JDouble(10.5))), appended.toSet)
  }

  @Test def refusesUnmatchedFieldsAndALayerThatIsNotHosted(): Unit = {
    val (unmatched, unmatchedLines) = append(hostedLayer(), "unmatched1.json")
    assertNotEquals(0, unmatched)
    assertTrue(unmatchedLines.exists(l => l.startsWith("ERROR") && l.contains("no matching fields")))
    // A MapServer layer under the Other folder is not a hosted layer, so the tool must reject the
    // inputLayer parameter.
    val (notHosted, notHostedLines) = append(s"$serverUrl/rest/services/Other/none/MapServer/0", "append3.json")
    assertNotEquals(0, notHosted)
    assertTrue(notHostedLines.exists(l => l.startsWith("ERROR") && l.contains("parameter inputLayer")))
  }

  @Test def namesTheAppendLayerFieldWithItsTypeWhenTypesDiffer(): Unit = {
    val mapping = """[{"inputLayerField": "size", "mappingType": "AppendField", "mappingValue": "label"}]"""
    val (code, lines) = append(hostedLayer(), "append_mapped.json", "fieldMapping" -> mapping)
    assertNotEquals(0, code)
    // Passing the joined lines as the assertion message prints the whole output when the expected
    // text is missing.
    assertTrue(lines.mkString("\n"), lines.exists(_.contains("Field label of type string cannot be mapped to field size of type double.")))
  }
}
