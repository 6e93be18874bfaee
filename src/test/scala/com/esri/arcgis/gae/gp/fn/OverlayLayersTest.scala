/*
 * Runs OverlayLayers on two polygon files through overlay, which asserts success and returns the
 * hosted features. pieces keys each output piece by its input and overlay names and maps it to its
 * area in square metres, computed by areaNearEquator. Intersect and Erase are checked against the
 * square sizes. Points over polygons must fail.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.gp.GPRun._
import com.esri.arcgis.gae.gp.fn.OutputGeometry._
import org.json4s._
import org.junit.Assert._
import org.junit.Test

/**
 * OverlayLayers of two polygon layers: squares a1, a2 (100 m) each overlapped by b1 over a quarter,
 * a1 also by b3 (75 m square in its corner, sharing 1250 m² with b1), a3 by nothing.
 */
class OverlayLayersTest {

  private val run = "ovl" + System.currentTimeMillis

  private def overlay(name: String, values: (String, String)*): Seq[JValue] = {
    val (code, lines) = tools("OverlayLayers", Seq("inputLayer" -> file("overlay-input.json"),
      "overlayLayer" -> file("overlay-overlay.json"), "outputName" -> (run + name)) ++ values: _*)
    // The whole log is the assertion message, so a failed run shows the tool's output.
    assertEquals(lines.mkString("\n"), 0, code)
    HostedLayer.features(output(lines, "output"))
  }

  /** (input name, overlay name) to the piece's area. */
  private def pieces(features: Seq[JValue]): Map[(JValue, JValue), Double] =
    // Pieces are keyed by their pair of names, so two pieces with the same pair would collapse
    // into one entry.
    features.map(f => (attribute(f, "name"), attribute(f, "name_1")) -> areaNearEquator(f)).toMap

  @Test def intersectsWithTheAttributesOfBoth(): Unit = {
    val features = overlay("i", "overlayType" -> "Intersect")
    val areas = pieces(features)
    // a3 overlaps nothing and yields no piece. A piece without string names fails the test.
    assertEquals(Set(("a1", "b1"), ("a1", "b3"), ("a2", "b1")), areas.keySet.map {
      case (JString(a), JString(b)) => (a, b)
      case other => fail(s"unnamed piece $other")
    })
    assertEquals(2500.0, areas((JString("a1"), JString("b1"))), 25.0)
    // b3, 75 m on a side and lying inside a1, gives 5625 m². The tolerance is about one percent,
    // as for the other areas.
    assertEquals(5625.0, areas((JString("a1"), JString("b3"))), 56.0)
    assertEquals(2500.0, areas((JString("a2"), JString("b1"))), 25.0)
    // Three pieces carry the zone values 1, 1 and 3.
    assertEquals(Seq(1.0, 1.0, 3.0), features.map(number(_, "zone")).sorted)
  }

  @Test def erasesWhatTheOverlayCovers(): Unit = {
    val rest = overlay("e", "overlayType" -> "Erase")
    val areas = rest.map(f => (attribute(f, "name"), areaNearEquator(f))).toMap
    assertEquals(Set("a1", "a2", "a3").map(JString(_): JValue), areas.keySet)
    // b1 and b3 share 1250 m², which would be subtracted twice, so it is added back once: 10000 -
    // 2500 - 5625 + 1250 = 3125.
    assertEquals(10000.0 - 2500 - 5625 + 1250, areas(JString("a1")), 31.0)
    assertEquals(7500.0, areas(JString("a2")), 75.0)
    assertEquals(10000.0, areas(JString("a3")), 100.0)
    // Erase keeps no overlay attribute, so no piece has a zone.
    assertFalse(rest.exists(f => attribute(f, "zone") != JNothing))
  }

  @Test def refusesPointsOverPolygons(): Unit = {
    // The input is a point layer, so the tool must refuse it.
    val (code, lines) = tools("OverlayLayers", "inputLayer" -> file("points4.json"),
      "overlayLayer" -> file("overlay-overlay.json"), "overlayType" -> "Intersect", "outputName" -> (run + "x"))
    assertNotEquals(0, code)
    assertTrue(lines.exists(l => l.startsWith("ERROR") && l.contains("Overlay Intersect is not valid between")))
  }
}
