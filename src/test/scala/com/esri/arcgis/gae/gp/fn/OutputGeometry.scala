package com.esri.arcgis.gae.gp.fn

import com.esri.core.geometry.{Envelope2D, Geometry, OperatorImportFromJson}
import org.json4s._
import org.json4s.jackson.JsonMethods.{compact, render}

/** Sizes of the geometries of hosted-layer features (stored in WGS 84 degrees). */
object OutputGeometry {

  /** Metres per degree along the equator (Web Mercator's scale at y = 0). */
  val MetersPerDegree: Double = 6378137.0 * math.Pi / 180

  def geometry(feature: JValue): Geometry =
    OperatorImportFromJson.local().execute(Geometry.Type.Unknown, compact(render(feature \ "geometry"))).getGeometry

  /** Width and height of the feature's extent, in degrees. */
  def size(feature: JValue): (Double, Double) = {
    val env = new Envelope2D()
    geometry(feature).queryEnvelope2D(env)
    (env.getWidth, env.getHeight)
  }

  /** Area in square metres of a feature near the equator, from its Web Mercator extent in degrees. */
  def areaNearEquator(feature: JValue): Double = geometry(feature).calculateArea2D() * MetersPerDegree * MetersPerDegree

  def attribute(feature: JValue, name: String): JValue = feature \ "attributes" \ name

  def number(feature: JValue, name: String): Double = attribute(feature, name) match {
    case JInt(i) => i.toDouble
    case JDouble(d) => d
    case JDecimal(d) => d.toDouble
    case JLong(l) => l.toDouble
    case other => throw new AssertionError(s"$name is not a number: $other")
  }
}
