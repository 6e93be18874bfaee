// Stand-in for the analytics engine's geometry format (com.esri.arcgis.st.geometry.GeometryFormat): geometry from row cells.
package com.esri.arcgis.st.geometry

import java.nio.ByteBuffer

import com.esri.core.{geometry => core}

import scala.util.control.NonFatal
import scala.util.matching.Regex

/**
 * How a geometry is read from some cells of a row: per cell, its roles. A role is a coordinate
 * (`x`, `y`), a format name (`WKT`, `WKB`, `GeoJSON`, `EsriJSON`, `EsriShape`) or a text pattern
 * holding `{x}` and `{y}` (e.g. `({y},{x})`).
 */
class GeometryFormat(val fieldRoles: Seq[Seq[String]]) extends Serializable {

  /** The geometry in the cells at `indexes` (one per field), or null when they do not parse. */
  def parseOrNull(row: Array[Any], indexes: Array[Int]): Geometry =
    try parse(row, indexes) catch { case NonFatal(_) => null }

  private def parse(row: Array[Any], indexes: Array[Int]): Geometry = {
    var x: Option[Double] = None
    var y: Option[Double] = None
    var geometry: Geometry = null
    for ((roles, i) <- fieldRoles.zipWithIndex; role <- roles if geometry == null) {
      val value = row(indexes(i))
      role.toLowerCase match {
        case "x" => x = Some(GeometryFormat.toDouble(value))
        case "y" => y = Some(GeometryFormat.toDouble(value))
        case "wkt" =>
          geometry = core.OperatorImportFromWkt.local().execute(0, core.Geometry.Type.Unknown, value.toString, null)
        case "wkb" =>
          geometry = core.OperatorImportFromWkb.local().execute(0, core.Geometry.Type.Unknown, ByteBuffer.wrap(GeometryFormat.bytes(value)), null)
        case "esrishape" =>
          geometry = core.OperatorImportFromESRIShape.local().execute(0, core.Geometry.Type.Unknown, ByteBuffer.wrap(GeometryFormat.bytes(value)))
        case "geojson" =>
          geometry = core.OperatorImportFromGeoJson.local().execute(0, core.Geometry.Type.Unknown, value.toString, null).getGeometry
        case "esrijson" =>
          geometry = core.OperatorImportFromJson.local().execute(core.Geometry.Type.Unknown, value.toString).getGeometry
        case _ if role.contains("{x}") || role.contains("{y}") =>
          val (px, py) = GeometryFormat.parsePattern(role, value.toString)
          x = px.orElse(x)
          y = py.orElse(y)
        case _ => throw new IllegalArgumentException(s"Unknown geometry format '$role'")
      }
    }
    if (geometry != null) geometry
    else (x, y) match {
      case (Some(px), Some(py)) if !px.isNaN && !py.isNaN => new core.Point(px, py)
      case _ => null
    }
  }
}

/** GeometryFormat factories. */
object GeometryFormat {
  /** One cell read in `format` (a format name or a `{x}`/`{y}` pattern). */
  def apply(format: String): GeometryFormat = new GeometryFormat(Seq(Seq(format)))

  /** Per cell, its roles. */
  def apply(fieldRoles: Seq[Seq[String]]): GeometryFormat = new GeometryFormat(fieldRoles)

  private val Number = """\s*([-+]?(?:[0-9]+\.?[0-9]*|\.[0-9]+)(?:[eE][-+]?[0-9]+)?)\s*"""

  private def toDouble(v: Any): Double = v match {
    case n: java.lang.Number => n.doubleValue
    case s: String => s.trim.toDouble
    case other => throw new IllegalArgumentException(s"Not a coordinate: $other")
  }

  private def bytes(v: Any): Array[Byte] = v match {
    case b: Array[Byte] => b
    case other => throw new IllegalArgumentException(s"Not binary: $other")
  }

  private def parsePattern(pattern: String, text: String): (Option[Double], Option[Double]) = {
    val parts = pattern.split("""(?=\{[xy]\})|(?<=\{[xy]\})""").toSeq
    val names = parts.filter(p => p == "{x}" || p == "{y}")
    val regex = new Regex(parts.map(p => if (p == "{x}" || p == "{y}") Number else Regex.quote(p)).mkString)
    regex.unapplySeq(text.trim) match {
      case Some(groups) =>
        val byName = names.zip(groups.map(_.toDouble)).toMap
        (byName.get("{x}"), byName.get("{y}"))
      case None => throw new IllegalArgumentException(s"'$text' does not match '$pattern'")
    }
  }
}
