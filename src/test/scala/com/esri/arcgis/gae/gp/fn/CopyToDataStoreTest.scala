/*
 * Copies points4.json with CopyToDataStore and checks the printed summary and the hosted layer
 * URL, and reads the layer back by URL. It also checks the void store, which only counts features,
 * and the errors for a missing output name or an unknown layer.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.gp.GPRun
import com.esri.arcgis.gae.gp.GPRun._
import org.json4s._
import org.json4s.jackson.JsonMethods.parse
import org.junit.Assert._
import org.junit.Test

/** A layer by value copied to the managed data stores, and read back by URL. */
class CopyToDataStoreTest {

  private def copy(name: String, values: (String, String)*): (Int, Seq[String]) =
    tools("CopyToDataStore", Seq("inputLayer" -> file("points4.json"), "outputName" -> name) ++ values: _*)

  private val copy1 = "copy" + System.currentTimeMillis

  @Test def copiesFeaturesIntoANewHostedLayer(): Unit = {
    val (code, lines) = copy(copy1)
    assertEquals(0, code)
    assertTrue(lines.exists(_.contains("Feature count: 4.")))
    assertTrue(lines.exists(_.contains("Spatial extent:")))
    // The URL is the Hosted folder's feature service named after the output, with layer 0.
    assertTrue(output(lines, "output").endsWith(s"/rest/services/Hosted/$copy1/FeatureServer/0"))
  }

  @Test def describesAHostedLayerReadByUrl(): Unit = {
    val url = output(copy(copy1 + "d")._2, "output")
    val (code, lines) = tools("DescribeDataset", "inputLayer" -> s"""{"url": "$url"}""")
    assertEquals(0, code)
    val description = parse(output(lines, "output"))
    assertEquals(JInt(4), description \ "recordCount")
  }

  @Test def countsFeaturesIntoTheVoidStore(): Unit = {
    val (code, lines) = copy(copy1 + "v", "context" -> """{"dataStore":"void"}""")
    assertEquals(0, code)
    assertTrue(lines.exists(_.contains("Feature count: 4.")))
    // output gives empty text both when no output line is printed and when its value is empty, so
    // the void store produces no layer URL either way.
    assertEquals("", output(lines, "output"))
  }

  @Test def reportsAMissingOutputNameAndAnUnknownLayer(): Unit = {
    // Without outputName, the tool must fail with an error mentioning the output name.
    val (missing, missingLines) = tools("CopyToDataStore", "inputLayer" -> file("points4.json"))
    assertNotEquals(0, missing)
    assertTrue(missingLines.exists(l => l.startsWith("ERROR") && l.contains("output name")))
    val (unknown, unknownLines) = tools("DescribeDataset",
      "inputLayer" -> s"""{"url": "$serverUrl/rest/services/Hosted/none/FeatureServer/0"}""")
    assertNotEquals(0, unknown)
    assertTrue(unknownLines.exists(l => l.startsWith("ERROR") && l.contains("parameter inputLayer")))
  }
}
