/*
 * Runs CreateBuffers on points, lines, a UTM layer and polygons, and measures the returned
 * geometries with the OutputGeometry helpers, turning sizes in degrees into metres. It covers
 * fixed distances, distances from a field or an expression, and negative distances that shrink
 * polygons to nothing. It also covers the warning for null distances, and that an empty result
 * logs no error about a cleanup task, which a log4j appender catches.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.gp.GPRun._
import com.esri.arcgis.gae.gp.fn.OutputGeometry._
import com.esri.core.geometry.Envelope2D
import org.apache.log4j.{AppenderSkeleton, Level, Logger}
import org.apache.log4j.spi.LoggingEvent
import org.json4s._
import org.junit.Assert._
import org.junit.Test

import scala.collection.mutable.ArrayBuffer

/** CreateBuffers of points and lines: by distance, field and expression, in UTM. */
class CreateBuffersTest {

  private val run = "buf" + System.currentTimeMillis

  /** The features of the buffers of `layer`, and the printed lines. */
  private def buffers(layer: String, name: String, values: (String, String)*): (Seq[JValue], Seq[String]) = {
    val (code, lines) = tools("CreateBuffers", Seq("inputLayer" -> file(layer), "outputName" -> (run + name)) ++ values: _*)
    // The exit code is checked, with the printed lines as the message, before any features are
    // read, so a failed run shows its output.
    assertEquals(lines.mkString("\n"), 0, code)
    (HostedLayer.features(output(lines, "output")), lines)
  }

  private def byName(features: Seq[JValue], field: String): Map[String, JValue] =
    // Keys features by a text attribute, using toString for values that are not strings; with
    // duplicate keys, toMap keeps the last feature.
    features.map(f => (attribute(f, field) match { case JString(s) => s; case o => o.toString }) -> f).toMap

  @Test def buffersPointsAndLinesByDistance(): Unit = {
    val (points, _) = buffers("buffers-points.json", "p", "distance" -> "100", "distanceUnit" -> "Meters")
    assertEquals(4, points.size)
    points.foreach { f =>
      // A 100 m buffer is 200 m across, and its area must be π·100² ≈ 31416 m² within 1%.
      assertEquals(200.0, size(f)._1 * MetersPerDegree, 1.0)
      assertEquals(math.Pi * 100 * 100, areaNearEquator(f), 0.01 * math.Pi * 100 * 100)
    }
    val (lines, _) = buffers("buffers-lines.json", "l", "distance" -> "0.1", "distanceUnit" -> "Kilometers")
    val east = size(byName(lines, "name")("east"))
    // The buffer of the east line reaches 100 m on each side, so it is 200 m high, and a width of
    // 1200 m means the line spans 1000 m plus 100 m caps at both ends.
    assertEquals(1200.0, east._1 * MetersPerDegree, 1.0)
    assertEquals(200.0, east._2 * MetersPerDegree, 1.0)
  }

  @Test def buffersByFieldAndByExpression(): Unit = {
    val (byField, _) = buffers("buffers-points.json", "f", "field" -> "size")
    // The size field is the radius, so the width is twice it; at 489 the expression doubles the
    // radius, giving four times the size.
    byField.foreach(f => assertEquals(2 * number(f, "size"), size(f)._1 * MetersPerDegree, 1.0))
    val (byExpression, _) = buffers("buffers-points.json", "e", "field" -> "=$feature.size * 2")
    assertEquals(4, byExpression.size)
    byExpression.foreach(f => assertEquals(4 * number(f, "size"), size(f)._1 * MetersPerDegree, 1.0))
  }

  @Test def buffersPointsInUtmZone11N(): Unit = {
    val (features, _) = buffers("buffers-utm.json", "t", "distance" -> "100", "distanceUnit" -> "Meters")
    val env = new Envelope2D()
    geometry(features.head).queryEnvelope2D(env)
    // (500000, 4000000) in UTM zone 11N is (-117.0, 36.1447); a degree of latitude there is 110962 m
    assertEquals(-117.0, env.getCenterX, 1e-6)
    assertEquals(36.1447, env.getCenterY, 1e-4)
    // The height in degrees times the metres per degree of latitude gives the 200 m diameter.
    assertEquals(200.0, env.getHeight * 110962, 1.0)
  }

  @Test def shrinksPolygonsByNegativeDistancesUntilNothingIsLeft(): Unit = {
    val (shrunk, _) = buffers("overlay-input.json", "s", "distance" -> "-10", "distanceUnit" -> "Meters")
    assertEquals(3, shrunk.size)
    // 6400 m² is an 80 m by 80 m square, and the tolerance of 64 is 1%.
    shrunk.foreach(f => assertEquals(6400.0, areaNearEquator(f), 64.0))
    val (code, lines) = tools("CreateBuffers", "inputLayer" -> file("overlay-input.json"), "distance" -> "-60",
      "distanceUnit" -> "Meters", "outputName" -> (run + "z"))
    assertEquals(0, code)
    assertTrue(lines.exists(l => l.startsWith("WARNING") && l.contains("negative or too small")))
    assertTrue(lines.exists(_.contains("The result has no features.")))
  }

  @Test def endsAnEmptyResultWithoutAFailedCleanupTask(): Unit = {
    // every polygon shrinks to nothing, so the job succeeds with no layer of features added
    val errors = ArrayBuffer[String]()
    val appender = new AppenderSkeleton {
      // Collects only ERROR-level messages, and needs no layout because it reads the rendered
      // message.
      override def append(event: LoggingEvent): Unit = if (event.getLevel == Level.ERROR) errors += event.getRenderedMessage
      override def close(): Unit = ()
      override def requiresLayout(): Boolean = false
    }
    // The appender is removed in finally, so it stops collecting even when the run or an assertion
    // throws.
    Logger.getLogger("com.esri.arcgis").addAppender(appender)
    try {
      val (code, lines) = tools("CreateBuffers", "inputLayer" -> file("overlay-input.json"), "distance" -> "-60",
        "distanceUnit" -> "Meters", "outputName" -> (run + "e"))
      assertEquals(0, code)
      assertTrue(lines.exists(_.contains("The result has no features.")))
    } finally Logger.getLogger("com.esri.arcgis").removeAppender(appender)
    // Checked after the appender is removed: no collected error message may mention a cleanup
    // task.
    assertEquals(Nil, errors.filter(_.contains("Cleanup task")).toList)
  }

  @Test def skipsNullDistancesAndNeedsADistanceOrField(): Unit = {
    val (features, lines) = buffers("points4.json", "n", "field" -> "size")
    // One of the 4 points has a null or empty size and is skipped with a warning, which leaves 3
    // buffers.
    assertEquals(3, features.size)
    assertTrue(lines.exists(l => l.startsWith("WARNING") && l.contains("null or empty buffer distance")))
    val (code, errorLines) = tools("CreateBuffers", "inputLayer" -> file("points4.json"), "outputName" -> (run + "x"))
    assertNotEquals(0, code)
    assertTrue(errorLines.exists(l => l.startsWith("ERROR") && l.contains("Either distance or field is required")))
    // An expression on an unknown field fails the tool, and the error names that field.
    val (badCode, badLines) = tools("CreateBuffers", "inputLayer" -> file("points4.json"), "field" -> "=$feature.nosuch * 2",
      "outputName" -> (run + "u"))
    assertNotEquals(0, badCode)
    assertTrue(badLines.exists(l => l.startsWith("ERROR") && l.contains("nosuch")))
  }
}
