// Stand-in for the analytics engine's spatial relation vocabulary (com.esri.arcgis.gae.relate.xy).
package com.esri.arcgis.gae.relate

import com.esri.arcgis.st.geometry.{Distance, Geometry, Projection, SpatialReference, SpatialReferences}
import com.esri.arcgis.st.spark.join.SpatialRelationship
import com.esri.core.geometry.{GeometryEngine, MultiVertexGeometry, OperatorBoundary, OperatorContains, OperatorCrosses, OperatorDistance, OperatorEquals, OperatorIntersects, OperatorOverlaps, OperatorProximity2D, OperatorTouches, OperatorWithin, Point}

/**
 * The spatial relations of a join, read as "the target geometry <relation> the join geometry"
 * (planar, on the coordinates as they are); a null or empty geometry relates to nothing.
 */
object xy {

  private def relation(relationName: String)(holds: (Geometry, Geometry) => Boolean): SpatialRelationship =
    new SpatialRelationship {
      def test(target: Geometry, join: Geometry): Boolean =
        !Geometry.isNullOrEmpty(target) && !Geometry.isNullOrEmpty(join) && holds(target, join)
      override def toString: String = relationName
    }

  val equal: SpatialRelationship = relation("equals")(OperatorEquals.local().execute(_, _, null, null))
  val intersects: SpatialRelationship = relation("intersects")(OperatorIntersects.local().execute(_, _, null, null))
  val contains: SpatialRelationship = relation("contains")(OperatorContains.local().execute(_, _, null, null))
  val within: SpatialRelationship = relation("within")(OperatorWithin.local().execute(_, _, null, null))
  val crosses: SpatialRelationship = relation("crosses")(OperatorCrosses.local().execute(_, _, null, null))
  val touches: SpatialRelationship = relation("touches")(OperatorTouches.local().execute(_, _, null, null))
  val overlaps: SpatialRelationship = relation("overlaps")(OperatorOverlaps.local().execute(_, _, null, null))

  /** Within `distance` of each other, measured on the WGS 84 ellipsoid. */
  def nearGeodesic(distance: Distance): SpatialRelationship = new Near("nearGeodesic", distance, geodesic = true)

  /** Within `distance` of each other, measured in the plane of the spatial reference. */
  def nearPlanar(distance: Distance): SpatialRelationship = new Near("nearPlanar", distance, geodesic = false)

  /**
   * A near relation; it is tested once bound to the data's spatial reference, which gives the
   * distance in its units (planar) or the way to geographic coordinates (geodesic).
   */
  class Near(name: String, val distance: Distance, geodesic: Boolean) extends SpatialRelationship {

    def test(target: Geometry, join: Geometry): Boolean =
      throw new IllegalStateException(s"relate.xy.$name is tested for a spatial reference")

    override def forSpatialReference(sref: Option[SpatialReference]): SpatialRelationship =
      if (geodesic) {
        val meters = distance.convertTo(None)
        relation(name) { (target, join) =>
          geodesicDistance(toGeographic(target, sref), toGeographic(join, sref)) <= meters
        }
      } else {
        val limit = distance.convertTo(sref)
        relation(name)(OperatorDistance.local().execute(_, _, null) <= limit)
      }

    override def toString: String = s"$name($distance)"
  }

  private val Wgs84 = SpatialReference(4326)

  private def toGeographic(g: Geometry, sref: Option[SpatialReference]): Geometry = sref match {
    case Some(sr) if !SpatialReferences.isGCS(sr) => Projection.project(g, sr, Wgs84)
    case _ => g
  }

  /**
   * Metres between two geographic geometries: 0 when they intersect, else the least geodesic
   * distance between a vertex of one and its nearest point (in degrees) on the other.
   */
  private def geodesicDistance(a: Geometry, b: Geometry): Double =
    if (OperatorIntersects.local().execute(a, b, null, null)) 0.0
    else {
      def vertices(g: Geometry): Seq[Point] = g match {
        case p: Point => Seq(p)
        case mv: MultiVertexGeometry => (0 until mv.getPointCount).map(mv.getPoint)
        case other => vertices(OperatorBoundary.local().execute(other, null))
      }
      def nearest(from: Geometry, to: Geometry): Seq[Double] = vertices(from).map { v =>
        val p = OperatorProximity2D.local().getNearestCoordinate(to, v, false).getCoordinate
        GeometryEngine.geodesicDistanceOnWGS84(v, p)
      }
      (nearest(a, b) ++ nearest(b, a)).min
    }
}
