// Stand-in for the analytics engine's dataset definition (com.esri.arcgis.st.api.io).
package com.esri.arcgis.st.api.io

/**
 * A dataset of a data source: its name and properties. Field names and types, geometry type and
 * spatial reference are properties too (the `Property.*PropertyKey` keys); the setters return a
 * new definition.
 */
case class DatasetDefinition(name: String, properties: Map[String, String]) {

  import Property._

  def fieldNames: Seq[String] = list(FieldNamesPropertyKey)

  def fieldNames(names: Seq[String]): DatasetDefinition = withProperty(FieldNamesPropertyKey, names.mkString(","))

  def fieldTypes: Seq[String] = list(FieldTypesPropertyKey)

  def fieldTypes(types: Seq[String]): DatasetDefinition = withProperty(FieldTypesPropertyKey, types.mkString(","))

  def geometryType: Option[Property.Geometry.Type] = properties.get(GeometryTypePropertyKey).map { name =>
    Property.Geometry.Type.fromName(name).getOrElse(throw new IllegalArgumentException(s"Invalid geometry type: $name"))
  }

  def spatialReference: Option[String] = properties.get(SpatialReferencePropertyKey)

  def withProperty(key: String, value: String): DatasetDefinition = copy(properties = properties + (key -> value))

  private def list(key: String): Seq[String] =
    properties.get(key).filter(_.nonEmpty).map(_.split(",", -1).toSeq).getOrElse(Nil)
}
