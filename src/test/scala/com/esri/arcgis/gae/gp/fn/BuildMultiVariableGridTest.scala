/*
 * Runs BuildMultiVariableGrid over two inline layers in 100 m bins and reads the hosted result
 * back. It checks the hexagon shape and the filtered counts, and the error for a layer index past
 * the end. Each run's output name is a timestamp plus a suffix, so the two tests write different
 * layers.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.gp.GPRun._
import org.json4s._
import org.junit.Assert._
import org.junit.Test

/** Bins over two layers, each with variables computed from its centre, read back from the hosted layer. */
class BuildMultiVariableGridTest {

  private val name = "mvgrid" + System.currentTimeMillis

  private def build(suffix: String, binType: String, variables: String): (Int, Seq[String]) =
    // The two resources' JSON text is inlined into a two-element array, so the only valid layer
    // indexes are 0 and 1.
    tools("BuildMultiVariableGrid", "inputLayers" -> s"[${text("mvgrid-points.json")},${text("mvgrid-zones.json")}]",
      "binType" -> binType, "binSize" -> "100", "binSizeUnit" -> "Meters", "variableCalculations" -> variables,
      "outputName" -> (name + suffix))

  private def text(resource: String): String = scala.io.Source.fromURL(getClass.getResource("/" + resource), "UTF-8").mkString

  @Test def countsFilteredFeaturesInHexagonsAndEmptyBinsAsZero(): Unit = {
    val (code, lines) = build("h", "Hexagon",
      """[{"layer":0,"variables":[{"type":"AttributeSummaryOfRelated","outFieldName":"n","statisticType":"COUNT","filter":"value > 8"}]}]""")
    assertEquals(0, code)
    val hexagons = HostedLayer.features(output(lines, "output"))
    // Each hexagon's first ring has 7 points, because the closing point repeats the first.
    assertTrue(hexagons.forall(h => (h \ "geometry" \ "rings").children.head.children.size == 7))
    // Counts come back as JSON integers, which json4s reads as BigInt.
    val counts = hexagons.map(h => (h \ "attributes" \ "n").values.asInstanceOf[BigInt].toInt)
    assertEquals(3, counts.sum)
    // Bins with no matching features are still written, with a count of 0.
    assertTrue(counts.contains(0))
  }

  @Test def reportsALayerIndexOutOfRange(): Unit = {
    // Index 2 is out of range for the two input layers, so the tool must reject the parameter.
    val (code, lines) = build("x", "Square",
      """[{"layer":2,"variables":[{"type":"DistanceToNearest","outFieldName":"dist"}]}]""")
    assertNotEquals(0, code)
    assertTrue(lines.exists(l => l.startsWith("ERROR") && l.contains("parameter variableCalculations is not valid")))
  }
}
