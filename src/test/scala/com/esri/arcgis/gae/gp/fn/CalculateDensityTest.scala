/*
 * Runs CalculateDensity on density.json with a 100 m radius and areas in square kilometres, and
 * checks the density values of square bins both unweighted and weighted by pop.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.gp.GPRun._
import com.esri.arcgis.gae.gp.fn.OutputGeometry._
import org.json4s._
import org.junit.Assert._
import org.junit.Test

/** CalculateDensity of two points at (10, 10) and (20, 20) (pop 3 and 5) and one at (550, 550) (pop 2). */
class CalculateDensityTest {

  private val run = "den" + System.currentTimeMillis

  /**
   * Asserts success with the printed lines as the message, then returns the features of the hosted
   * output layer.
   */
  private def density(name: String, values: (String, String)*): Seq[JValue] = {
    val (code, lines) = tools("CalculateDensity", Seq("inputLayer" -> file("density.json"), "radius" -> "100",
      "radiusUnit" -> "Meters", "areaUnits" -> "SquareKilometers", "outputName" -> (run + name)) ++ values: _*)
    assertEquals(lines.mkString("\n"), 0, code)
    HostedLayer.features(output(lines, "output"))
  }

  @Test def uniformDensityCountsThePointsInTheNeighbourhood(): Unit = {
    // squares of 100 m: a bin and its 4 neighbours within 100 m, 0.05 km²
    val squares = density("us", "weight" -> "Uniform", "binType" -> "Square", "binSize" -> "100",
      "binSizeUnit" -> "Meters", "fields" -> "pop")
    assertEquals(10, squares.size)
    // Five bins reach only the far point (1 / 0.05 = 20), and five reach the close pair (2 / 0.05
    // = 40).
    assertEquals(Seq.fill(5)(20.0) ++ Seq.fill(5)(40.0), squares.map(number(_, "density")).sorted)
    // Weighted by pop, the far point gives 2 / 0.05 = 40 and the close pair gives (3 + 5) / 0.05 =
    // 160.
    assertEquals(Seq.fill(5)(40.0) ++ Seq.fill(5)(160.0), squares.map(number(_, "density_pop")).sorted)
  }
}
