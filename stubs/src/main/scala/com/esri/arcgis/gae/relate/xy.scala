// Stand-in for the analytics engine's spatial relation vocabulary (com.esri.arcgis.gae.relate.xy).
package com.esri.arcgis.gae.relate

import com.esri.arcgis.st.geometry.{Distance, Geometry}
import com.esri.arcgis.st.spark.join.SpatialRelationship
import com.esri.core.geometry.{OperatorContains, OperatorCrosses, OperatorEquals, OperatorIntersects, OperatorOverlaps, OperatorTouches, OperatorWithin}

/**
  * The spatial relations of a join, read as "the target geometry <relation> the join geometry"
  * (planar, on the coordinates as they are); a null or empty geometry relates to nothing.
  */
object xy {

  private def relation(relationName: String)(holds: (Geometry, Geometry) => Boolean): SpatialRelationship =
    new SpatialRelationship {
      def name: String = relationName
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

  /** Within `distance` of each other, measured on the ellipsoid. */
  def nearGeodesic(distance: Distance): SpatialRelationship = new Near("nearGeodesic", distance)

  /** Within `distance` of each other, measured in the plane of the spatial reference. */
  def nearPlanar(distance: Distance): SpatialRelationship = new Near("nearPlanar", distance)

  /** A near relation; testing it needs the distance in the units of the data's spatial reference. */
  class Near(val name: String, val distance: Distance) extends SpatialRelationship {
    def test(target: Geometry, join: Geometry): Boolean =
      throw new UnsupportedOperationException(s"not done yet: relate.xy.$name")
    override def toString: String = s"$name($distance)"
  }
}
