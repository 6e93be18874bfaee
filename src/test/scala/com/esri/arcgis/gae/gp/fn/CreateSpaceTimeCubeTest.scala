package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.gp.GPRun._
import org.junit.Assert._
import org.junit.Test
import ucar.nc2.NetcdfFile

/**
 * CreateSpaceTimeCube through the start on the file share's `incidents` (322 points in Web
 * Mercator, 2020-02-01 00:05 to 09:55, 32 or 33 an hour, 20 of them in the 1 km bin (5, 5); the
 * severities sum to 971), the cube read back from its netCDF file.
 */
class CreateSpaceTimeCubeTest {

  private val run = "stc" + System.currentTimeMillis
  private val incidents = BigDataFileShareTest.layer("bdfs02", "incidents")

  /** The printed lines and the written cube file, opened (asserting success). */
  private def cube(name: String, values: (String, String)*): (Seq[String], NetcdfFile) = {
    val (code, lines) = tools("CreateSpaceTimeCube", Seq("pointLayer" -> incidents, "binSize" -> "1000",
      "binSizeUnit" -> "Meters", "timeStepInterval" -> "1", "timeStepIntervalUnit" -> "Hours",
      "outputName" -> (run + name)) ++ values: _*)
    assertEquals(lines.mkString("\n"), 0, code)
    (lines, NetcdfFile.open(output(lines, "outputCube")))
  }

  private def doubles(nc: NetcdfFile, name: String): Array[Double] =
    nc.findVariable(name).read().copyTo1DJavaArray().asInstanceOf[Array[Double]]


  @Test def writesTheCountsAndASummaryPerTimeStep(): Unit = {
    val (lines, nc) = cube("sum", "summaryFields" -> """[{"statisticType":"SUM","onStatisticField":"severity","fillType":"ZEROS"}]""")
    try {
      val path = output(lines, "outputCube")
      assertTrue(path, path.endsWith(s"/scratch/${run}sum.nc"))
      assertEquals(Seq(10, 10, 10), Seq("time", "y", "x").map(nc.findDimension(_).getLength))
      val counts = doubles(nc, "COUNT_ZEROS")
      assertEquals(322.0, counts.sum, 0.0)
      // bin (5, 5) of each step (time, y, x order) holds the hour's 20 cluster points
      assertEquals(Seq.fill(10)(20.0), (0 until 10).map(t => counts((t * 10 + 5) * 10 + 5)))
      // the sum of severity, empty bins filled with zeros
      val sums = doubles(nc, "SEVERITY_SUM_ZEROS")
      assertEquals(971.0, sums.sum, 0.0)
      assertFalse(sums.exists(_.isNaN))
      // the mask (per location) marks the 72 bins that have points
      val mask = nc.findVariable("SEVERITY_SUM_ZEROS_MASK")
      assertEquals("y x", mask.getDimensionsString)
      assertEquals(72, mask.read().copyTo1DJavaArray().asInstanceOf[Array[Byte]].count(_ == 1))
      assertNotNull(nc.findVariable("COUNT_ZEROS_TREND_ZSCORE"))
    } finally nc.close()
  }

  @Test def rejectsTooFewPoints(): Unit = {
    // the 20 trip points, in WGS 84: projected for the bins (a warning), then too few for a cube
    val (code, lines) = tools("CreateSpaceTimeCube", "pointLayer" -> BigDataFileShareTest.layer("bdfs01", "trips"),
      "binSize" -> "1", "binSizeUnit" -> "Kilometers", "timeStepInterval" -> "10", "timeStepIntervalUnit" -> "Minutes",
      "outputName" -> (run + "few"))
    assertNotEquals(0, code)
    assertTrue(lines.exists(_.startsWith("WARNING")))
    assertTrue(lines.exists(l => l.startsWith("ERROR") && l.contains("at least 60 features")))
  }

  @Test def rejectsAFillMaskWithNoBins(): Unit = {
    // at 100 m no location has a standard deviation at every step, even from its neighbours
    val (code, lines) = tools("CreateSpaceTimeCube", "pointLayer" -> incidents, "binSize" -> "100",
      "binSizeUnit" -> "Meters", "timeStepInterval" -> "1", "timeStepIntervalUnit" -> "Hours", "outputName" -> (run + "std"),
      "summaryFields" -> """[{"statisticType":"STD","onStatisticField":"severity","fillType":"SPATIAL_NEIGHBORS"}]""")
    assertNotEquals(0, code)
    assertTrue(lines.mkString("\n"), lines.exists(l => l.startsWith("ERROR") && l.contains("has no bins with values")))
  }
}
