package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.gp.GPRun._
import com.esri.arcgis.gae.gp.fn.OutputGeometry._
import org.json4s._
import org.junit.Assert._
import org.junit.Test

/** CalculateDensity of two points at (10, 10) and (20, 20) (pop 3 and 5) and one at (550, 550) (pop 2). */
class CalculateDensityTest {

  private val run = "den" + System.currentTimeMillis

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
    assertEquals(Seq.fill(5)(20.0) ++ Seq.fill(5)(40.0), squares.map(number(_, "density")).sorted)
    assertEquals(Seq.fill(5)(40.0) ++ Seq.fill(5)(160.0), squares.map(number(_, "density_pop")).sorted)
    // hexagons 100 m high: a bin and its 6 neighbours, 7 * 8660.25 m²
    val hexagons = density("uh", "weight" -> "Uniform", "binType" -> "Hexagon", "binSize" -> "100", "binSizeUnit" -> "Meters")
    assertEquals(14, hexagons.size)
    assertEquals(2 / (7 * 8660.254e-6), hexagons.map(number(_, "density")).max, 1e-3)
  }

  @Test def kernelDensityIntegratesToTheCount(): Unit = {
    for (binType <- Seq("Square", "Hexagon")) {
      val cells = density("k" + binType, "weight" -> "Kernel", "binType" -> binType, "binSize" -> "10", "binSizeUnit" -> "Meters")
      // each point's kernel spreads one point over the circle of 100 m: the densities times the bin areas sum to 3
      val total = cells.map(f => number(f, "density") * areaNearEquator(f) / 1e6).sum
      assertEquals(binType, 3.0, total, 0.1)
      // the two close points each give about 3/(π r²) next to them
      assertEquals(binType, 2 * 3 / (math.Pi * 0.01), cells.map(number(_, "density")).max, 0.05 * 3 / (math.Pi * 0.01))
    }
  }
}
