package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.gp.GPRun._
import com.esri.arcgis.gae.gp.fn.OutputGeometry._
import org.json4s._
import org.junit.Assert._
import org.junit.Test

/**
 * FindHotSpots through the start on the file share's `incidents` (322 points in Web Mercator over
 * 10 km by 10 km, 2020-02-01 00:05 to 09:55: each hour 20 in one 1 km bin, the cluster, and 12
 * scattered) and on a 3 by 3 grid of 100 m bins made by hand (hotspots-grid.json).
 */
class FindHotSpotsTest {

  private val run = "hs" + System.currentTimeMillis
  private val incidents = BigDataFileShareTest.layer("bdfs02", "incidents")

  private def hotSpots(name: String, values: (String, String)*): (Seq[String], Seq[JValue]) = {
    val (code, lines) = tools("FindHotSpots", Seq("binSize" -> "1000", "binSizeUnit" -> "Meters",
      "neighborhoodDistance" -> "1500", "neighborhoodDistanceUnit" -> "Meters", "outputName" -> (run + name)) ++ values: _*)
    assertEquals(lines.mkString("\n"), 0, code)
    (lines, HostedLayer.features(output(lines, "output")))
  }

  @Test def findsTheClusterAsAHotSpot(): Unit = {
    val (lines, bins) = hotSpots("xy", "pointLayer" -> incidents)
    // every bin of the 10 by 10 cube, with its count, z-score, p-value and confidence bin
    assertEquals(100, bins.size)
    assertEquals(322.0, bins.map(number(_, "value")).sum, 0.0)
    assertTrue(bins.forall(b => Seq("GiZScore", "GiPValue").forall(f => attribute(b, f) != JNull)))
    // the cluster's bin and the 8 around it (all within 1500 m) are hot at 99%, nothing else is significant
    val hot = bins.filter(number(_, "Gi_Bin") == 3.0)
    assertEquals(9, hot.size)
    assertTrue(hot.exists(number(_, "value") == 200.0))
    assertTrue(hot.forall(b => number(b, "GiZScore") > 2.58 && number(b, "GiPValue") < 0.01))
    assertTrue(bins.diff(hot).forall(number(_, "Gi_Bin") == 0.0))
    val renderer = HostedLayer.definition(output(lines, "output")) \ "drawingInfo" \ "renderer"
    assertEquals((JString("classBreaks"), JString("Gi_Bin")), (renderer \ "type", renderer \ "field"))
    assertEquals(7, (renderer \ "classBreakInfos").children.size)
  }

  @Test def findsHotSpotsPerTimeStep(): Unit = {
    val (_, bins) = hotSpots("xyt", "pointLayer" -> incidents, "timeStepInterval" -> "1", "timeStepIntervalUnit" -> "Hours")
    // ten hourly steps ending at 09:55, each with the same 100 bins
    assertEquals(1000, bins.size)
    assertEquals(322.0, bins.map(number(_, "value")).sum, 0.0)
    // the cluster's 20 points of each hour make its bin hot at every step
    val cluster = bins.filter(number(_, "value") == 20.0)
    assertEquals(10, cluster.size)
    assertTrue(cluster.forall(number(_, "Gi_Bin") == 3.0))
    assertEquals(10, cluster.map(attribute(_, "START_DATETIME")).distinct.size)
  }

  @Test(timeout = 120000) def rejectsANegativeTimeStep(): Unit = {
    val (code, lines) = tools("FindHotSpots", "pointLayer" -> incidents, "binSize" -> "1000", "binSizeUnit" -> "Meters",
      "timeStepInterval" -> "-1", "timeStepIntervalUnit" -> "Hours", "outputName" -> (run + "neg"))
    assertNotEquals(0, code)
    assertTrue(lines.exists(_.startsWith("ERROR")))
  }

  @Test def rejectsTooFewPointsAndNoVariation(): Unit = {
    // the 4 points of points4.json: fewer than 30
    val (few, fewLines) = tools("FindHotSpots", "pointLayer" -> file("points4.json"), "binSize" -> "1000",
      "binSizeUnit" -> "Meters", "neighborhoodDistance" -> "1500", "neighborhoodDistanceUnit" -> "Meters", "outputName" -> (run + "few"))
    assertNotEquals(0, few)
    assertTrue(fewLines.exists(l => l.startsWith("ERROR") && l.contains("at least 30 features")))
    // 34 points in one 1 km bin: a single bin has no variance
    val (flat, flatLines) = tools("FindHotSpots", "pointLayer" -> file("hotspots-grid.json"), "binSize" -> "1000",
      "binSizeUnit" -> "Meters", "neighborhoodDistance" -> "1500", "neighborhoodDistanceUnit" -> "Meters", "outputName" -> (run + "flat"))
    assertNotEquals(0, flat)
    assertTrue(flatLines.exists(l => l.startsWith("ERROR") && l.contains("do not vary")))
  }
}
