// Stand-in for the analytics engine's spatial and temporal join relations (com.esri.arcgis.st.spark.join).
package com.esri.arcgis.st.spark.join

import com.esri.arcgis.st.geometry.{Geometry, SpatialReference}
import com.esri.arcgis.st.time.Time

/**
 * A spatial relation between a target geometry and a join geometry (intersects, contains, near a
 * distance, ...). The vocabulary of relations is built elsewhere (`gae.relate.xy`).
 */
trait SpatialRelationship extends Serializable {

  def test(target: Geometry, join: Geometry): Boolean

  /** The relation for geometries in `sref` (a relation by distance needs the data's units); most are as they are. */
  def forSpatialReference(sref: Option[SpatialReference]): SpatialRelationship = this
}

/**
 * A temporal relation between a target time and a join time (Allen relations, near a duration).
 * The vocabulary of relations is built elsewhere (`gae.relate.time`).
 */
trait TemporalRelationship extends Serializable {

  def test(target: Time, join: Time): Boolean
}
