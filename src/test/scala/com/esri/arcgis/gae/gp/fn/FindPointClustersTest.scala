/*
 * Runs the FindPointClusters tool with DBSCAN through GPRun's tools helper and reads the hosted
 * output layer back through HostedLayer. It checks the cluster of each feature by its id, and the
 * renderer's field. A second run asks for a minimum of one feature and expects a nonzero exit code
 * with an ERROR line. Each output name ends in the millisecond stamp held in run, so repeated test
 * runs create new layers.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.gp.GPRun._
import com.esri.arcgis.gae.gp.fn.OutputGeometry._
import org.json4s._
import org.junit.Assert._
import org.junit.Test

/** DBSCAN on two groups of five points (ids 0-4 and 5-9) and three scattered points (10-12). */
class FindPointClustersTest {

  private val run = "clu" + System.currentTimeMillis

  @Test def findsTwoClustersAndNoise(): Unit = {
    val (code, lines) = tools("FindPointClusters", "inputLayer" -> file("clusters.json"), "clusterMethod" -> "DBSCAN",
      "minFeaturesCluster" -> "4", "searchDistance" -> "50", "searchDistanceUnit" -> "Meters", "outputName" -> run)
    assertEquals(lines.mkString("\n"), 0, code)
    assertTrue(lines.exists(_.contains("Clusters found: 2.")))
    assertTrue(lines.exists(_.contains("Noise features: 3.")))
    val url = output(lines, "output")
    // The map goes from each feature's id to its CLUSTER_ID. number accepts any JSON numeric kind,
    // so toInt works whether the layer stores integers or doubles.
    val clusterOf = HostedLayer.features(url).map(f => number(f, "id").toInt -> number(f, "CLUSTER_ID").toInt).toMap
    assertEquals(13, clusterOf.size)
    // Noise is marked -1. Each group must share one positive id, and the two groups must have
    // different ids.
    assertEquals(Seq(-1, -1, -1), (10 to 12).map(clusterOf))
    assertEquals(1, (0 to 4).map(clusterOf).distinct.size)
    assertEquals(1, (5 to 9).map(clusterOf).distinct.size)
    assertNotEquals(clusterOf(0), clusterOf(5))
    assertTrue(clusterOf(0) > 0 && clusterOf(5) > 0)
    // The renderer draws by COLOR_ID, not by CLUSTER_ID.
    assertEquals(JString("COLOR_ID"), HostedLayer.definition(url) \ "drawingInfo" \ "renderer" \ "field1")
  }

  @Test def needsAtLeastTwoMinimumPoints(): Unit = {
    // The "x" suffix keeps this failing run's output name apart from the first test's layer.
    val (code, lines) = tools("FindPointClusters", "inputLayer" -> file("clusters.json"), "clusterMethod" -> "DBSCAN",
      "minFeaturesCluster" -> "1", "searchDistance" -> "50", "searchDistanceUnit" -> "Meters", "outputName" -> (run + "x"))
    assertNotEquals(0, code)
    assertTrue(lines.exists(l => l.startsWith("ERROR") && l.contains("minFeaturesCluster must be at least 2")))
  }
}
