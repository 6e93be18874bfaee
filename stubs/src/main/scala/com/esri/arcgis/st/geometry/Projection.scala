// Stand-in for the analytics engine's projection of geometries (com.esri.arcgis.st.geometry).
package com.esri.arcgis.st.geometry

import com.esri.core.{geometry => core}

/**
  * Projects geometries between the systems the engine knows without a projection engine: geographic
  * (WGS 84 degrees), Web Mercator and World Cylindrical Equal Area, through geographic coordinates.
  */
private[arcgis] object Projection {

  /** WGS 84 semi-major axis and eccentricity. */
  val A = 6378137.0
  private val F = 1 / 298.257223563
  private val E2 = F * (2 - F)
  private val E = math.sqrt(E2)

  private def q(sinPhi: Double): Double =
    (1 - E2) * (sinPhi / (1 - E2 * sinPhi * sinPhi) - (1 / (2 * E)) * math.log((1 - E * sinPhi) / (1 + E * sinPhi)))

  private val QPole = q(1.0)

  def cylindricalEqualAreaY(latDegrees: Double): Double = A * q(math.sin(math.toRadians(latDegrees))) / 2

  private sealed trait Kind
  private case object Geographic extends Kind
  private case object WebMercator extends Kind
  private case object EqualArea extends Kind

  private def kind(sref: SpatialReference): Kind =
    if (SpatialReferences.isGCS(sref)) Geographic
    else if (SpatialReferences.isWebMercator(sref)) WebMercator
    else if (SpatialReferences.isCylindricalEqualArea(sref)) EqualArea
    else throw new UnsupportedOperationException(s"not done yet: projection to or from spatial reference ${sref.getID}")

  private def toGeographic(k: Kind, x: Double, y: Double): (Double, Double) = k match {
    case Geographic => (x, y)
    case WebMercator => (math.toDegrees(x / A), math.toDegrees(2 * math.atan(math.exp(y / A)) - math.Pi / 2))
    case EqualArea =>
      val beta = math.asin(math.max(-1.0, math.min(1.0, 2 * y / (A * QPole))))
      // authalic to geodetic latitude (series)
      val phi = beta + (E2 / 3 + 31 * E2 * E2 / 180) * math.sin(2 * beta) + (517 * E2 * E2 / 5040) * math.sin(4 * beta)
      (math.toDegrees(x / A), math.toDegrees(phi))
  }

  private def fromGeographic(k: Kind, lon: Double, lat: Double): (Double, Double) = k match {
    case Geographic => (lon, lat)
    case WebMercator =>
      val clamped = math.max(-89.99999, math.min(89.99999, lat))
      (A * math.toRadians(lon), A * math.log(math.tan(math.Pi / 4 + math.toRadians(clamped) / 2)))
    case EqualArea => (A * math.toRadians(lon), cylindricalEqualAreaY(lat))
  }

  /** The geometry with every vertex moved from `from` to `to`; a copy, the input is unchanged. */
  def project(geometry: Geometry, from: SpatialReference, to: SpatialReference): Geometry = {
    if ((geometry eq null) || (from eq null) || (to eq null) || from == to || geometry.isEmpty) geometry
    else {
      val (kf, kt) = (kind(from), kind(to))
      if (kf == kt) geometry
      else {
        def move(x: Double, y: Double): (Double, Double) = {
          val (lon, lat) = toGeographic(kf, x, y)
          fromGeographic(kt, lon, lat)
        }
        geometry match {
          case p: core.Point =>
            val (x, y) = move(p.getX, p.getY)
            new core.Point(x, y)
          case env: core.Envelope =>
            val polygon = new core.Polygon()
            polygon.addEnvelope(env, false)
            project(polygon, from, to)
          case line: core.Line =>
            val polyline = new core.Polyline()
            polyline.addSegment(line, true)
            project(polyline, from, to)
          case mv: core.MultiVertexGeometry =>
            val copy = mv.copy().asInstanceOf[core.MultiVertexGeometry]
            for (i <- 0 until copy.getPointCount) {
              val pt = copy.getXY(i)
              val (x, y) = move(pt.x, pt.y)
              copy.setXY(i, new core.Point2D(x, y))
            }
            copy
          case other => throw new UnsupportedOperationException(s"not done yet: projection of ${other.getType}")
        }
      }
    }
  }
}
