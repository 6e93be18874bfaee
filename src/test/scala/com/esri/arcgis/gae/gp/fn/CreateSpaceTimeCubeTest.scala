package com.esri.arcgis.gae.gp.fn

import java.time.Instant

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

  private def millis(text: String): Double = Instant.parse(text).toEpochMilli.toDouble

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

  @Test def alignsTimeStepsToTheEndTheStartOrAReferenceTime(): Unit = {
    def steps(name: String, values: (String, String)*): (Array[Double], Array[Double]) = {
      val (_, nc) = cube(name, values: _*)
      try { (doubles(nc, "time_bnds"), doubles(nc, "COUNT_ZEROS")) } finally nc.close()
    }
    // by default the last step ends with the last point: (23:55, 00:55] ... (08:55, 09:55]
    val (end, _) = steps("end")
    assertEquals(20, end.length)
    assertEquals(millis("2020-01-31T23:55:00Z"), end.head, 0.0)
    assertEquals(millis("2020-02-01T09:55:00Z"), end.last, 0.0)
    // from the first point: [00:05, 01:05) ... [09:05, 10:05)
    val (start, _) = steps("start", "timeStepAlignment" -> "StartTime")
    assertEquals(20, start.length)
    assertEquals(millis("2020-02-01T00:05:00Z"), start.head, 0.0)
    // from 00:30: [23:30, 00:30) ... [09:30, 10:30), eleven steps; the first holds the 15 points before 00:30
    val (reference, counts) = steps("ref", "timeStepAlignment" -> "ReferenceTime", "timeStepReference" -> "2020-02-01T00:30:00Z")
    assertEquals(22, reference.length)
    assertEquals(millis("2020-01-31T23:30:00Z"), reference.head, 0.0)
    assertEquals(millis("2020-02-01T10:30:00Z"), reference.last, 0.0)
    assertEquals(15.0, counts.take(100).sum, 0.0)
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
