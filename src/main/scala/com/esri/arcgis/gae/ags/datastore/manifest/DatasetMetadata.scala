/*
 * Describes a dataset's schema for a datastore manifest: its fields, optional geometry and time
 * descriptions, and an optional format string. Each field has one of eight fixed field types, each
 * tied to one Esri field type, from which its Spark type follows. Fields convert to Spark
 * StructFields and to ManifestFields, and are rebuilt from ManifestFields through a reverse lookup
 * on the Esri type.
 */
package com.esri.arcgis.gae.ags.datastore.manifest

import com.esri.arcgis.gae.time.{TimeReference, TimeType}
import com.esri.arcgis.gae.EsriFieldType
import com.esri.arcgis.gae.geometry.SpatialReference
import com.esri.core.geometry.Geometry.Type
import org.apache.spark.sql.types.{DataType, StructField}

case class DatasetMetadata(fields: Seq[DatasetField],
                           geometryInfo: Option[DatasetGeometryInfo] = None,
                           timeInfo: Option[DatasetTimeInfo] = None,
                           formatProperties: Option[String] = None)

case class DatasetField(name: String, `type`: DatasetFieldType) {

  def toSparkField: StructField = StructField(name, `type`.sparkDataType)

  def toManifestField: ManifestField = ManifestField(name, `type`.esriType)

}

object DatasetField {

  def fromManifestField(field: ManifestField): DatasetField = {
    // Throws if the manifest's Esri type is not one of the eight listed in allTypes.
    val fieldType = DatasetFieldType(field.`type`)
    DatasetField(field.name, fieldType)
  }

}

case class DatasetGeometryInfo(geometryType: Type,
                               reference: Option[SpatialReference])

case class DatasetTimeInfo(timeType: TimeType,
                           reference: Option[TimeReference])

sealed trait DatasetFieldType {

  /**
   * Strips the "$" that Scala adds to object class names, so Int32 prints as "Int32".
   */
  override def toString: String = this.getClass.getSimpleName.stripSuffix("$")

  def esriType: EsriFieldType

  def sparkDataType: DataType = esriType.sparkType

}

object DatasetFieldType {

  object String extends DatasetFieldType {
    override def esriType = EsriFieldType.String
  }

  object Int16 extends DatasetFieldType {
    override def esriType = EsriFieldType.SmallInteger
  }

  object Int32 extends DatasetFieldType {
    override def esriType = EsriFieldType.Integer
  }

  object Int64 extends DatasetFieldType {
    override def esriType = EsriFieldType.BigInteger
  }

  object Float32 extends DatasetFieldType {
    override def esriType = EsriFieldType.Single
  }

  object Float64 extends DatasetFieldType {
    override def esriType = EsriFieldType.Double
  }

  object Binary extends DatasetFieldType {
    override def esriType = EsriFieldType.Blob
  }

  object Date extends DatasetFieldType {
    override def esriType = EsriFieldType.Date
  }

  /**
   * A new type must be added here too, or the reverse lookup will not find it.
   */
  val allTypes: Seq[DatasetFieldType] = Seq(String, Int16, Int32, Int64, Float32, Float64, Binary, Date)

  private[manifest] def apply(esriFieldType: EsriFieldType): DatasetFieldType = esriTypeToFieldType(esriFieldType)

  private[manifest] def apply(sparkType: DataType): DatasetFieldType = {
    // Throws when the Spark type has no Esri counterpart.
    val esriType = EsriFieldType.fromSparkType(sparkType).get
    apply(esriType)
  }

  /**
   * The eight Esri types here are all distinct, so this map exactly inverts esriType.
   */
  lazy private val esriTypeToFieldType: Map[EsriFieldType, DatasetFieldType] = allTypes.map(t => (t.esriType, t)).toMap

}
