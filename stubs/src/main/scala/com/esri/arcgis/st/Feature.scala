// Stand-in for the analytics engine's feature rows (com.esri.arcgis.st.Feature, FeatureWithID).
package com.esri.arcgis.st

import com.esri.arcgis.st.geometry.Geometry
import com.esri.arcgis.st.time.Time

/** A row: positional attribute values, a geometry and a time (either may be null). */
class Feature(val attributes: Array[Any], val geometry: Geometry, val time: Time) extends Serializable {

  /** The value of the attribute at `index`. */
  def apply(index: Int): Any = attributes(index)

  /** The feature's id; a plain feature has none (null). */
  def getId: Any = null

  def copyFeature(attributes: Array[Any] = this.attributes,
                  geometry: Geometry = this.geometry,
                  time: Time = this.time): Feature = new Feature(attributes, geometry, time)

  def withGeometry(geometry: Geometry): Feature = copyFeature(geometry = geometry)

  def withTime(time: Time): Feature = copyFeature(time = time)

  /** The feature with `values` added after its attributes. */
  def withAttributesAppended(values: Array[Any]): Feature = copyFeature(attributes = attributes ++ values)

  def withId(id: Long): FeatureWithID = new FeatureWithID(id, attributes, geometry, time)

  /** A copy of the attribute values. */
  def cloneAttributes(): Array[Any] = attributes.clone()

  override def toString: String =
    s"Feature(${attributes.mkString("[", ", ", "]")}, ${Option(geometry).map(_.getType).orNull}, $time)"
}

/** Feature factory. */
object Feature {
  def apply(attributes: Array[Any], geometry: Geometry, time: Time): Feature = new Feature(attributes, geometry, time)
}

/** A feature that carries an id; copies keep the id. */
class FeatureWithID(val id: Long, attributes: Array[Any], geometry: Geometry, time: Time)
  extends Feature(attributes, geometry, time) {

  override def getId: Any = id

  override def copyFeature(attributes: Array[Any] = this.attributes,
                           geometry: Geometry = this.geometry,
                           time: Time = this.time): Feature = new FeatureWithID(id, attributes, geometry, time)

  override def toString: String = s"FeatureWithID($id, ${super.toString})"
}
