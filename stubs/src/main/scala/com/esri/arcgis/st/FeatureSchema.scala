// Stand-in for the analytics engine's feature schema (com.esri.arcgis.st: FeatureSchema, Attribute, GeometryInfo, TimeInfo).
package com.esri.arcgis.st

import com.esri.arcgis.st.geometry.{GeometryType, SpatialReference}
import com.esri.arcgis.st.time.{TimeReference, TimeType}

/** An attribute column: name, data type, nullability and tags (e.g. a statistic's field tag). */
case class Attribute(name: String, dataType: AttributeDataType, nullable: Boolean = true, tags: Set[String] = Set.empty)

/** The geometry column: its type and spatial reference. */
case class GeometryInfo(geometryType: GeometryType, spatialReference: Option[SpatialReference] = None)

/** The time column: its type and the time zone its values are read in. */
case class TimeInfo(timeType: TimeType, timeReference: Option[TimeReference] = None)

/** The schema of a feature dataset: attribute columns, optional geometry and optional time. */
case class FeatureSchema(attributes: Seq[Attribute], geometry: Option[GeometryInfo], time: Option[TimeInfo]) {

  def attributeNames: Seq[String] = attributes.map(_.name)

  /** Index of the attribute named `name` (case-insensitive), or -1. */
  def attributeIndex(name: String): Int = {
    val exact = attributes.indexWhere(_.name == name)
    if (exact >= 0) exact else attributes.indexWhere(_.name.equalsIgnoreCase(name))
  }

  def attributeIndexes(names: Seq[String]): Seq[Int] = names.map(attributeIndex)

  def hasAttribute(name: String): Boolean = attributeIndex(name) >= 0

  /** `base` if no attribute has that name, else the first free `base_1`, `base_2`, ... */
  def findUniqueName(base: String): String =
    if (!hasAttribute(base)) base
    else Iterator.from(1).map(i => s"${base}_$i").find(!hasAttribute(_)).get

  def geometryType: Option[GeometryType] = geometry.map(_.geometryType)

  def timeType: Option[TimeType] = time.map(_.timeType)

  def sref: Option[SpatialReference] = geometry.flatMap(_.spatialReference)
}
