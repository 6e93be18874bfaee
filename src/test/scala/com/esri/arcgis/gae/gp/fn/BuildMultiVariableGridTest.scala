package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.gp.GPRun._
import org.json4s._
import org.junit.Assert._
import org.junit.Test

/** Bins over two layers, each with variables computed from its centre, read back from the hosted layer. */
class BuildMultiVariableGridTest {

  private val name = "mvgrid" + System.currentTimeMillis

  private def build(suffix: String, binType: String, variables: String): (Int, Seq[String]) =
    tools("BuildMultiVariableGrid", "inputLayers" -> s"[${text("mvgrid-points.json")},${text("mvgrid-zones.json")}]",
      "binType" -> binType, "binSize" -> "100", "binSizeUnit" -> "Meters", "variableCalculations" -> variables,
      "outputName" -> (name + suffix))

  private def text(resource: String): String = scala.io.Source.fromURL(getClass.getResource("/" + resource), "UTF-8").mkString

  /** The bins' attributes by the centre of their ring, in metres (the layer holds degrees near 0, 0). */
  private def bins(lines: Seq[String]): Map[(Long, Long), JValue] =
    HostedLayer.features(output(lines, "output")).map { f =>
      val points = (f \ "geometry" \ "rings").children.head.children.dropRight(1).map(_.children.map {
        case JInt(i) => i.toDouble
        case JDouble(d) => d
        case other => fail(s"not a coordinate: $other"); 0.0
      })
      val metres = 6378137 * math.Pi / 180
      (math.round(points.map(_.head).sum / points.size * metres), math.round(points.map(_(1)).sum / points.size * metres)) ->
        (f \ "attributes")
    }.toMap

  @Test def computesEachVariableTypeForEachSquareBin(): Unit = {
    val (code, lines) = build("s", "Square",
      """[{"layer":0,"variables":[{"type":"DistanceToNearest","outFieldName":"dist","searchDistance":150,"searchDistanceUnit":"Meters"},
        |{"type":"AttributeSummaryOfRelated","outFieldName":"sumv","statisticType":"SUM","statisticField":"value"}]},
        |{"layer":1,"variables":[{"type":"AttributeOfNearest","outFieldName":"zone","attributeField":"zone","searchDistance":100,"searchDistanceUnit":"Meters"}]}]"""
        .stripMargin.replace("\n", ""))
    assertEquals(0, code)
    val values = bins(lines).mapValues(a => (a \ "dist" match {
      case JDouble(d) => Some(math.round(d * 10) / 10.0)
      case _ => None
    }, (a \ "sumv").values, (a \ "zone").values))
    assertEquals(Map(
      (50L, 50L) -> (Some(0.0), 15.0, "A"), (150L, 50L) -> (Some(10.0), 20.0, "A"), (250L, 50L) -> (Some(90.0), null, null),
      (50L, 150L) -> (Some(90.6), null, "A"), (150L, 150L) -> (Some(100.5), null, "A"), (250L, 150L) -> (Some(100.0), null, "B"),
      (50L, 250L) -> (None, null, null), (150L, 250L) -> (Some(100.0), null, "B"), (250L, 250L) -> (Some(0.0), 30.0, "B")),
      values)
  }

  @Test def countsFilteredFeaturesInHexagonsAndEmptyBinsAsZero(): Unit = {
    val (code, lines) = build("h", "Hexagon",
      """[{"layer":0,"variables":[{"type":"AttributeSummaryOfRelated","outFieldName":"n","statisticType":"COUNT","filter":"value > 8"}]}]""")
    assertEquals(0, code)
    val hexagons = HostedLayer.features(output(lines, "output"))
    assertTrue(hexagons.forall(h => (h \ "geometry" \ "rings").children.head.children.size == 7))
    val counts = hexagons.map(h => (h \ "attributes" \ "n").values.asInstanceOf[BigInt].toInt)
    assertEquals(3, counts.sum)
    assertTrue(counts.contains(0))
  }

  @Test def reportsALayerIndexOutOfRange(): Unit = {
    val (code, lines) = build("x", "Square",
      """[{"layer":2,"variables":[{"type":"DistanceToNearest","outFieldName":"dist"}]}]""")
    assertNotEquals(0, code)
    assertTrue(lines.exists(l => l.startsWith("ERROR") && l.contains("parameter variableCalculations is not valid")))
  }
}
