// Stand-in for the analytics engine's feature metadata (com.esri.arcgis.gae.rdd.FeatureMetadata).
package com.esri.arcgis.gae.rdd

import com.esri.arcgis.st.geometry.{GeometryType, SpatialReference}
import com.esri.arcgis.st.time.{TimeReference, TimeType}
import com.esri.arcgis.st.{Attribute, AttributeDataType, FeatureSchema, GeometryInfo, TimeInfo}
import org.apache.spark.sql.types._

/**
 * What a feature RDD holds: the attribute columns as a Spark schema (no geometry or time columns), and
 * the geometry's spatial reference and type and the time's type and reference.
 */
case class FeatureMetadata(schema: StructType,
                           geometrySref: Option[SpatialReference] = None,
                           geometryType: Option[GeometryType] = None,
                           timeType: Option[TimeType] = None,
                           timeReference: Option[TimeReference] = None) {
  def sref: Option[SpatialReference] = geometrySref
}

/** Conversions between FeatureMetadata and FeatureSchema; attribute tags ride in the field metadata. */
object FeatureMetadata {

  private val TagsKey = "tags"

  def toFeatureSchema(m: FeatureMetadata): FeatureSchema = FeatureSchema(
    m.schema.fields.toSeq.map { f =>
      val tags = if (f.metadata.contains(TagsKey)) f.metadata.getStringArray(TagsKey).toSet else Set.empty[String]
      Attribute(f.name, toAttributeDataType(f.dataType), f.nullable, tags)
    },
    m.geometryType.map(GeometryInfo(_, m.geometrySref)),
    m.timeType.map(TimeInfo(_, m.timeReference)))

  def fromFeatureSchema(s: FeatureSchema): FeatureMetadata = FeatureMetadata(
    StructType(s.attributes.map { a =>
      val meta = if (a.tags.isEmpty) Metadata.empty
        else new MetadataBuilder().putStringArray(TagsKey, a.tags.toArray.sorted).build()
      StructField(a.name, toSparkType(a.dataType), a.nullable, meta)
    }),
    s.sref,
    s.geometryType,
    s.timeType,
    s.time.flatMap(_.timeReference))

  def toSparkType(t: AttributeDataType): DataType = t match {
    case AttributeDataType.String => StringType
    case AttributeDataType.Int8 => ByteType
    case AttributeDataType.Int16 => ShortType
    case AttributeDataType.Int32 => IntegerType
    case AttributeDataType.Int64 => LongType
    case AttributeDataType.Float32 => FloatType
    case AttributeDataType.Float64 => DoubleType
    case AttributeDataType.Date => TimestampType
  }

  def toAttributeDataType(t: DataType): AttributeDataType = t match {
    case StringType => AttributeDataType.String
    case ByteType => AttributeDataType.Int8
    case ShortType => AttributeDataType.Int16
    case IntegerType => AttributeDataType.Int32
    case LongType => AttributeDataType.Int64
    case FloatType => AttributeDataType.Float32
    case DoubleType | _: DecimalType => AttributeDataType.Float64
    case TimestampType | DateType => AttributeDataType.Date
    case other => throw new IllegalArgumentException(s"Unsupported attribute column type $other")
  }
}
