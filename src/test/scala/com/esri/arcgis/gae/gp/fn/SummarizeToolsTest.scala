/*
 * Exercises four summarizing tools on fixed point and polygon files and on timed trip points. run
 * runs one tool into a layer named from a prefix and the shared stamp, asserts exit code 0, and
 * returns the layer's features. value flattens an attribute to a Double, a String or null. rows
 * joins the chosen fields with COUNT and SUM_value into sorted strings, so a test compares whole
 * result sets independent of feature order. SummarizeWithin with a group-by table is run directly,
 * because it has two outputs, linked by JOIN_ID.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.gp.GPRun._
import org.json4s._
import org.junit.Assert._
import org.junit.Test

/**
 * AggregatePoints, SummarizeAttributes, SummarizeWithin and JoinFeatures through the start, on nine
 * points (3857; `kind`, `value` with nulls, `flag`) and four polygons (`west`, `middle`, `far`, and
 * one with an empty geometry), and the file share's timed trip points; results read back from the
 * hosted layers.
 */
class SummarizeToolsTest {

  private val points = "aggregate_points.json"
  private val polygons = "aggregate_polygons.json"
  /**
   * Each statistic writes a field named from its type and field, here SUM_value and MEAN_value.
   */
  private val sumMean = """[{"statisticType":"Sum","onStatisticField":"value"},{"statisticType":"Mean","onStatisticField":"value"}]"""
  /**
   * One stamp per test instance lets each output name differ between test runs.
   */
  private val stamp = System.currentTimeMillis

  /** Runs the tool into a new hosted layer; the layer's features (asserting success). */
  private def run(tool: String, name: String, values: (String, String)*): List[JValue] = {
    // outputName comes first, and the caller's values follow it.
    val (code, lines) = tools(tool, Seq("outputName" -> s"$name$stamp") ++ values: _*)
    assertEquals(0, code)
    query(output(lines, "output"))
  }

  /** The features of a hosted layer. */
  private def query(layerUrl: String): List[JValue] = HostedLayer.features(layerUrl).toList

  /**
   * Integers, longs and doubles all become Doubles, so counts print as "3.0". Missing or null
   * attributes become null and print as "null".
   */
  private def value(f: JValue, field: String): Any = f \ "attributes" \ field match {
    case JInt(i) => i.toDouble
    case JDouble(d) => d
    case JLong(l) => l.toDouble
    case JString(s) => s
    case _ => null
  }

  /** (name values..., COUNT, SUM_value) of each feature, sorted. */
  private def rows(features: List[JValue], names: String*): List[String] =
    // For example, a bin with one point and no sum becomes "1.0,null".
    features.map(f => (names.map(value(f, _)) ++ Seq(value(f, "COUNT"), value(f, "SUM_value"))).mkString(",")).sorted

  @Test def aggregatesPointsIntoSquareBinsOnceEachEdgePointIncludedNullsSkipped(): Unit = {
    val bins = run("AggregatePoints", "aggsq", "pointLayer" -> file(points), "binType" -> "Square",
      "binSize" -> "1000", "binSizeUnit" -> "Meters", "summaryFields" -> sumMean)
    // (1000, 1500) lies on an edge: it joins (1200, 1200) in one bin; the bin of a null and a 6 sums
    // 6 with mean 6; the bin of only a null has no sum
    assertEquals(List("1.0,1.0", "1.0,2.0", "1.0,7.0", "1.0,8.0", "1.0,null", "2.0,6.0", "2.0,7.0"), rows(bins))
    // In the bin holding a null and a 6, the mean ignores the null, so it is 6 and not 3.
    assertEquals(6.0, value(bins.find(b => value(b, "SUM_value") == 6.0).get, "MEAN_value"))
    // A closed square ring lists five vertices, with the first repeated at the end.
    assertTrue(bins.forall(b => (b \ "geometry" \ "rings").children.head.children.size == 5))
  }

  @Test def aggregatesPointsIntoPolygonsKeepingEmptyOnes(): Unit = {
    val result = run("AggregatePoints", "aggpoly", "pointLayer" -> file(points), "polygonLayer" -> file(polygons),
      "summaryFields" -> sumMean)
    // Polygons with no points, including the one with an empty geometry, are still output, with
    // COUNT 0 and no sum.
    assertEquals(List("empty,0.0,null", "far,0.0,null", "middle,4.0,12.0", "west,3.0,12.0"), rows(result, "zone"))
  }

  @Test def aggregatesPointsIntoPolygonsInAnotherSpatialReference(): Unit = {
    // west and middle in WGS 84 degrees, rounded
    val result = run("AggregatePoints", "agg4326", "pointLayer" -> file(points),
      "polygonLayer" -> file("aggregate_polygons_4326.json"), "summaryFields" -> sumMean)
    // Only west and middle are in this file, so only they appear.
    assertEquals(List("middle,4.0,12.0", "west,3.0,12.0"), rows(result, "zone"))
  }

  @Test def aggregatesTimedPointsIntoBinsPerTimeStep(): Unit = {
    // 20 trip points from 08:00 to 09:35, every 10 minutes per track, all in one 100 km bin
    val bins = run("AggregatePoints", "aggtime", "pointLayer" -> BigDataFileShareTest.layer("bdfs01", "trips"),
      "binType" -> "Square", "binSize" -> "100", "binSizeUnit" -> "Kilometers",
      "timeStepInterval" -> "30", "timeStepIntervalUnit" -> "Minutes")
    // The four steps hold 2, 6, 6 and 6 points, which sum to the 20 points.
    assertEquals(List(2.0, 6.0, 6.0, 6.0), bins.map(value(_, "COUNT").asInstanceOf[Double]).sorted)
  }

  @Test def summarizesAttributesByOneAndTwoFields(): Unit = {
    val byKind = run("SummarizeAttributes", "sakind", "inputLayer" -> file(points), "fields" -> """["kind"]""",
      "summaryFields" -> sumMean)
    assertEquals(List("a,3.0,10.0", "b,3.0,15.0", "c,2.0,6.0", "d,1.0,null"), rows(byKind, "kind"))
    // The fields are given as a comma list rather than a JSON array. There are no summary fields,
    // so only kind, flag and COUNT are compared.
    val byKindAndFlag = run("SummarizeAttributes", "sakf", "inputLayer" -> file(points), "fields" -> "kind,flag")
    assertEquals(List("a,1.0,2.0", "a,2.0,1.0", "b,1.0,1.0", "b,2.0,2.0", "c,1.0,2.0", "d,1.0,1.0"),
      byKindAndFlag.map(f => Seq("kind", "flag", "COUNT").map(value(f, _)).mkString(",")).sorted)
  }

  @Test def summarizesWithinPolygonsWithAGroupByTable(): Unit = {
    val (code, lines) = tools("SummarizeWithin", "outputName" -> s"swpoly$stamp", "summaryPolygons" -> file(polygons),
      "summarizedLayer" -> file(points), "standardSummaryFields" -> sumMean, "groupByField" -> "kind")
    assertEquals(0, code)
    val summarized = query(output(lines, "output"))
    assertEquals(List("empty,0.0,null", "far,0.0,null", "middle,4.0,12.0", "west,3.0,12.0"), rows(summarized, "zone"))
    // JOIN_ID links each group-by row back to its polygon's zone.
    val zoneOf = summarized.map(f => value(f, "JOIN_ID") -> value(f, "zone")).toMap
    val groups = query(output(lines, "groupBySummary"))
    assertEquals(List("middle,a,1.0,2.0", "middle,b,1.0,4.0", "middle,c,2.0,6.0", "west,a,1.0,1.0", "west,b,2.0,11.0"),
      groups.map(g => (Seq(zoneOf(value(g, "JOIN_ID")), value(g, "kind")) ++ Seq("COUNT", "SUM_value").map(value(g, _))).mkString(",")).sorted)
  }

  @Test def summarizesWithinBins(): Unit = {
    val bins = run("SummarizeWithin", "swbins", "binType" -> "Square", "binSize" -> "1000", "binSizeUnit" -> "Meters",
      "summarizedLayer" -> file(points), "standardSummaryFields" -> sumMean)
    // Summarizing within square bins must give the same rows as aggregating into them.
    assertEquals(List("1.0,1.0", "1.0,2.0", "1.0,7.0", "1.0,8.0", "1.0,null", "2.0,6.0", "2.0,7.0"), rows(bins))
  }

  @Test def joinsOneToOneByIntersectsWithSummaries(): Unit = {
    val joined = run("JoinFeatures", "jfint", "targetLayer" -> file(polygons), "joinLayer" -> file(points),
      "joinOperation" -> "JoinOneToOne", "spatialRelationship" -> "Intersects", "summaryFields" -> sumMean)
    // A one-to-one join by intersection must give the same rows as aggregating into the polygons.
    assertEquals(List("empty,0.0,null", "far,0.0,null", "middle,4.0,12.0", "west,3.0,12.0"), rows(joined, "zone"))
  }

  @Test def joinsOneToManyByAnAttribute(): Unit = {
    val joined = run("JoinFeatures", "jfattr", "targetLayer" -> file(points), "joinLayer" -> file("join_kinds.json"),
      "joinOperation" -> "JoinOneToMany",
      "attributeRelationship" -> """[{"targetField":"kind","operator":"equal","joinField":"kind"}]""")
    // a: 3 rows, b: 3 points times 2 labels, c and d: no match, once each with no label
    assertEquals(12, joined.size)
    assertEquals(List("a,alpha", "a,alpha", "a,alpha", "b,beta", "b,beta", "b,beta", "b,bravo", "b,bravo", "b,bravo",
      "c,null", "c,null", "d,null"), joined.map(f => s"${value(f, "kind")},${value(f, "label")}").sorted)
  }

  @Test def joinsOneToManyByAJoinCondition(): Unit = {
    val joined = run("JoinFeatures", "jfcond", "targetLayer" -> file(points), "joinLayer" -> file("join_kinds.json"),
      "joinOperation" -> "JoinOneToMany", "joinCondition" -> "$target.kind == $join.kind && $join.label != 'bravo'")
    assertEquals(List("a,alpha", "a,alpha", "a,alpha", "b,beta", "b,beta", "b,beta", "c,null", "c,null", "d,null"),
      joined.map(f => s"${value(f, "kind")},${value(f, "label")}").sorted)
  }

  @Test def reportsBinsWithPolygonsAndAJoinWithoutRelationship(): Unit = {
    // Bins and polygons are set together, and the tool must reject the run.
    val (both, bothLines) = tools("AggregatePoints", "outputName" -> s"aggboth$stamp", "pointLayer" -> file(points),
      "polygonLayer" -> file(polygons), "binSize" -> "1000", "binSizeUnit" -> "Meters")
    assertNotEquals(0, both)
    assertTrue(bothLines.exists(l => l.startsWith("ERROR") && l.contains("Only one of binSize and polygonLayer may be set.")))
    // A join with no spatial or attribute relationship must fail.
    val (none, noneLines) = tools("JoinFeatures", "outputName" -> s"jfnone$stamp", "targetLayer" -> file(polygons),
      "joinLayer" -> file(points), "joinOperation" -> "JoinOneToOne")
    assertNotEquals(0, none)
    assertTrue(noneLines.exists(l => l.startsWith("ERROR") && l.contains("relationship is required for the join")))
  }
}
