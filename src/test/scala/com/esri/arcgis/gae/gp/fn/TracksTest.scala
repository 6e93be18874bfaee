/*
 * Runs track-aware tools on the trips layer of the file share. run passes the layer and the track
 * field, and returns the hosted features only when the exit code is 0. byTrack groups features by
 * track_id and orders each group by datetime. The expected numbers follow from the speeds: A runs
 * from 20.5 and B from 21.5, rising by 1.25 per point.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.gp.GPRun._
import org.json4s._
import org.junit.Assert._
import org.junit.Test

/**
 * Track tools on the time-enabled `trips` of the big data file share `bdfs01`: tracks A and B of 10
 * points each, 10 minutes and about 1 km apart, `speed` rising from 20.5 (A) and 21.5 (B) by 1.25.
 */
class TracksTest {

  private val name = "tracks" + System.currentTimeMillis
  private val trips = BigDataFileShareTest.layer("bdfs01", "trips")

  private def run(tool: String, suffix: String, values: (String, String)*): (Int, Seq[JValue]) = {
    // The caller's values follow the fixed inputs.
    val (code, lines) = tools(tool, Seq("inputLayer" -> trips, "trackFields" -> "track_id", "outputName" -> (name + suffix)) ++ values: _*)
    (code, if (code == 0) HostedLayer.features(output(lines, "output")) else Nil)
  }

  private def byTrack(features: Seq[JValue], field: String): Map[String, Seq[Any]] =
    // Features are ordered by datetime as strings. The values are the JSON values of the field,
    // null where it is absent.
    features.groupBy(f => (f \ "attributes" \ "track_id").values.toString)
      .mapValues(_.sortBy(f => (f \ "attributes" \ "datetime").values.toString).map(f => (f \ "attributes" \ field).values))

  @Test def reconstructsSplitsAndBuffersTracks(): Unit = {
    val (code, tracks) = run("ReconstructTracks", "l",
      "summaryFields" -> """[{"statisticType":"Max","onStatisticField":"speed"}]""")
    assertEquals(0, code)
    // The maxima are 20.5 + 9 × 1.25 = 31.75 for A and 21.5 + 9 × 1.25 = 32.75 for B.
    assertEquals(Seq("A" -> 31.75, "B" -> 32.75), tracks.map(t =>
      ((t \ "attributes" \ "track_id").values.toString, (t \ "attributes" \ "MAX_speed").values)).sortBy(_._1))
    assertEquals(Seq(10, 10), tracks.map(t => (t \ "geometry" \ "paths")(0).children.size))
    // A 5-minute split under 10-minute gaps leaves each of the 20 points alone in its own track.
    assertEquals(20, run("ReconstructTracks", "t", "timeSplit" -> "5", "timeSplitUnit" -> "Minutes")._2.size)
    // A 5 km split never cuts the roughly 1 km gaps, so the two tracks remain.
    assertEquals(2, run("ReconstructTracks", "d", "distanceSplit" -> "5", "distanceSplitUnit" -> "Kilometers")._2.size)
    val (bufferCode, polygons) = run("ReconstructTracks", "b", "bufferField" -> "=$feature.speed * 10")
    assertEquals(0, bufferCode)
    // Both tracks get non-empty buffer rings, with the distance taken from each feature's speed.
    assertEquals(2, polygons.count(p => (p \ "geometry" \ "rings").children.nonEmpty))
  }

  @Test def calculatesAlongEachTrackInTimeOrder(): Unit = {
    val (code, features) = run("CalculateField", "c", "fieldName" -> "step", "dataType" -> "Integer",
      "expression" -> "TrackIndex() * 100 + $feature.speed", "trackAware" -> "true")
    assertEquals(0, code)
    // TrackIndex 0, 1 and 2 give 20.5, 121.75 and 223.0, stored in the Integer field as 21, 122
    // and 223.
    assertEquals(Seq(21, 122, 223), byTrack(features, "step")("A").take(3).map(_.asInstanceOf[BigInt].toInt))
  }

  @Test def detectsIncidentsPerTrack(): Unit = {
    val conditions = Seq("startConditionExpression" -> "$feature.speed > 30", "endConditionExpression" -> "$feature.speed > 32")
    val (code, all) = run("DetectIncidents", "a", conditions :+ ("outputMode" -> "AllFeatures"): _*)
    assertEquals(0, code)
    val types = byTrack(all, "IncidentType")
    // A's speed passes 30 at its ninth point (30.5) but never exceeds 32, so its incident never
    // ends.
    assertEquals(Seq.fill(8)(null) ++ Seq("Started", "OnGoing"), types("A"))
    // B starts at 30.25 and ends at 32.75, its tenth point.
    assertEquals(Seq.fill(7)(null) ++ Seq("Started", "OnGoing", "Ended"), types("B"))
    // Durations grow by 600000 ms, one 10-minute step per point.
    assertEquals(Seq(BigInt(0), BigInt(600000), BigInt(1200000)), byTrack(all, "IncidentDuration")("B").drop(7))
    // Incidents mode keeps A's 2 incident points and B's 3, which makes 5.
    assertEquals(5, run("DetectIncidents", "i", conditions :+ ("outputMode" -> "Incidents"): _*)._2.size)
  }
}
