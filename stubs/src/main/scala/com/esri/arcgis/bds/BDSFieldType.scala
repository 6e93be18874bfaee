// Stand-in for the spatiotemporal big data store's field types (com.esri.arcgis.bds).
package com.esri.arcgis.bds

/** A field type of the store, with its store name (e.g. "date", "geo_point"). */
sealed abstract class BDSFieldType(val name: java.lang.String) extends Serializable {
  override def toString: java.lang.String = name
}

object BDSFieldType {
  object Date extends BDSFieldType("date")
  object String extends BDSFieldType("string")
  object Double extends BDSFieldType("double")
  object Float extends BDSFieldType("float")
  object Integer extends BDSFieldType("integer")
  object Long extends BDSFieldType("long")
  object Short extends BDSFieldType("short")
  object Boolean extends BDSFieldType("boolean")
  object Binary extends BDSFieldType("binary")
  object GeoPoint extends BDSFieldType("geo_point")
  object GeoShape extends BDSFieldType("geo_shape")

  val values: Seq[BDSFieldType] = Seq(Date, String, Double, Float, Integer, Long, Short, Boolean, Binary, GeoPoint, GeoShape)

  /** The type of that store name; throws for an unknown name. */
  def fromName(name: java.lang.String): BDSFieldType =
    values.find(_.name == name).getOrElse(throw new IllegalArgumentException("unknown field type: " + name))
}

/** A field of a data source. */
class BDSField(name: String, fieldType: BDSFieldType) extends Serializable {
  def getName: String = name

  def getType: BDSFieldType = fieldType

  override def toString: String = s"$name:$fieldType"
}

/**
 * The fields of a data source and which of them hold its geometry, start and end time and track
 * id (each null when there is none).
 */
class BDSSchema(fields: Array[BDSField], geometryField: String, startTimeField: String, endTimeField: String,
                trackIdField: String) extends Serializable {
  def getFields: Array[BDSField] = fields

  def getGeometryField: String = geometryField

  def getStartTimeField: String = startTimeField

  def getEndTimeField: String = endTimeField

  def getTrackIdField: String = trackIdField
}

/** The geometry type of a data source, by its type name. */
sealed abstract class EsriGeometryType(val name: String) extends Serializable {
  override def toString: String = name
}

object EsriGeometryType {
  object esriGeometryPoint extends EsriGeometryType("esriGeometryPoint")
  object esriGeometryMultipoint extends EsriGeometryType("esriGeometryMultipoint")
  object esriGeometryPolyline extends EsriGeometryType("esriGeometryPolyline")
  object esriGeometryPolygon extends EsriGeometryType("esriGeometryPolygon")
  object esriGeometryNull extends EsriGeometryType("esriGeometryNull")

  val values: Seq[EsriGeometryType] =
    Seq(esriGeometryPoint, esriGeometryMultipoint, esriGeometryPolyline, esriGeometryPolygon, esriGeometryNull)

  /** The type of that name; throws for an unknown name. */
  def fromName(name: String): EsriGeometryType =
    values.find(_.name == name).getOrElse(throw new IllegalArgumentException("unknown geometry type: " + name))
}
