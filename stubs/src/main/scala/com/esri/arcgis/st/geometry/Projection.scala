// Stand-in for the analytics engine's projection of geometries (com.esri.arcgis.st.geometry), over proj4j.
package com.esri.arcgis.st.geometry

import com.esri.core.{geometry => core}
import org.locationtech.proj4j.{CoordinateTransformFactory, ProjCoordinate}

/** Projects geometries between any two spatial references that proj4j knows ([[SpatialReferences.crs]]). */
private[arcgis] object Projection {

  /** WGS 84 semi-major axis. */
  val A = 6378137.0

  /** The geometry with every vertex moved from `from` to `to`; a copy, the input is unchanged. */
  def project(geometry: Geometry, from: SpatialReference, to: SpatialReference): Geometry =
    if ((geometry eq null) || (from eq null) || (to eq null) || from == to || geometry.isEmpty) geometry
    else {
      val (source, target) = (SpatialReferences.crs(from), SpatialReferences.crs(to))
      if (source eq target) geometry
      else {
        val transform = new CoordinateTransformFactory().createTransform(source, target)
        val (in, out) = (new ProjCoordinate, new ProjCoordinate)
        mapXY(geometry, { (x, y) =>
          in.setValue(x, y)
          transform.transform(in, out)
          (out.x, out.y)
        })
      }
    }

  /** The geometry with every vertex moved by `f`; a copy, the input is unchanged (an envelope or line becomes a polygon or polyline). */
  def mapXY(geometry: Geometry, f: (Double, Double) => (Double, Double)): Geometry = geometry match {
    case p: core.Point =>
      val (x, y) = f(p.getX, p.getY)
      new core.Point(x, y)
    case env: core.Envelope =>
      val polygon = new core.Polygon()
      polygon.addEnvelope(env, false)
      mapXY(polygon, f)
    case line: core.Line =>
      val polyline = new core.Polyline()
      polyline.addSegment(line, true)
      mapXY(polyline, f)
    case mv: core.MultiVertexGeometry =>
      val copy = mv.copy().asInstanceOf[core.MultiVertexGeometry]
      for (i <- 0 until copy.getPointCount) {
        val pt = copy.getXY(i)
        val (x, y) = f(pt.x, pt.y)
        copy.setXY(i, new core.Point2D(x, y))
      }
      copy
    case other => throw new UnsupportedOperationException(s"Projection of ${other.getType} is not supported")
  }
}
