// Stand-in for the analytics engine's DataFrame conversions (com.esri.arcgis.st.spark.df).
package com.esri.arcgis.st.spark.df

import com.esri.arcgis.gae.rdd.FeatureMetadata
import com.esri.arcgis.st.geometry.{GeometryType, SpatialReference}
import com.esri.arcgis.st.spark.FeatureSchemaRDD
import com.esri.arcgis.st.spark.df.encoding.{GeometryEncoding, TimeEncoding}
import com.esri.arcgis.st.time.{Instant, Interval, Time, TimeType}
import com.esri.arcgis.st.{Feature, FeatureSchema, GeometryInfo, TimeInfo}
import com.esri.core.geometry.{OperatorExportToJson, OperatorImportFromJson, Geometry => CoreGeometry}
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, Row, SparkSession}

/**
 * Converts between DataFrames and features. A DataFrame of features has the attribute columns, then
 * a geometry column of JSON text (named `geometry`, or `geometry_1`, ... beside an attribute of
 * that name) whose field metadata holds `esriGeometryType` and `spatialReference` (JSON), then
 * the time as timestamp columns: `time` for instants, `time_start` and `time_end` for intervals,
 * marked by the field metadata `time` (`instant`, `start` or `end`).
 */
object DataFrameUtil {

  private val GeometryTypeKey = "esriGeometryType"
  private val SrefKey = "spatialReference"
  private val TimeKey = "time"

  def featureRDDBuilder(df: DataFrame): FeatureRDDBuilder = new FeatureRDDBuilder(df)

  def dataFrameBuilder(features: FeatureSchemaRDD): DataFrameBuilder = new DataFrameBuilder(features, None, None)

  /** Reads features from a DataFrame of the form [[dataFrameBuilder]] writes; columns without the marks are attributes. */
  class FeatureRDDBuilder(val df: DataFrame) {
    def build(): FeatureSchemaRDD = {
      val fields = df.schema.fields
      val geometryIndex = fields.indexWhere(_.metadata.contains(GeometryTypeKey))
      def timeIndex(kind: String) = fields.indexWhere(f => f.metadata.contains(TimeKey) && f.metadata.getString(TimeKey) == kind)
      val (instant, start, end) = (timeIndex("instant"), timeIndex("start"), timeIndex("end"))
      val attributeIndexes = fields.indices.filterNot(Set(geometryIndex, instant, start, end)).toArray
      val geometry = if (geometryIndex < 0) None else {
        val meta = fields(geometryIndex).metadata
        Some(GeometryInfo(GeometryType.fromEsriType(meta.getString(GeometryTypeKey)),
          if (meta.contains(SrefKey)) Some(SpatialReference.fromJson(meta.getString(SrefKey))) else None))
      }
      val time = if (instant >= 0) Some(TimeInfo(TimeType.Instant))
        else if (start >= 0 && end >= 0) Some(TimeInfo(TimeType.Interval)) else None
      val attributes = FeatureMetadata.toFeatureSchema(FeatureMetadata(StructType(attributeIndexes.map(fields(_))))).attributes
      val schema = FeatureSchema(attributes, geometry, time)
      def millis(row: Row, i: Int): Option[Long] = if (i < 0 || row.isNullAt(i)) None else Some(row.getTimestamp(i).getTime)
      val rdd = df.rdd.map { row =>
        val g = if (geometryIndex < 0 || row.isNullAt(geometryIndex)) null
          else OperatorImportFromJson.local().execute(CoreGeometry.Type.Unknown, row.getString(geometryIndex)).getGeometry
        val t: Time = time.map(_.timeType) match {
          case Some(TimeType.Interval) => (millis(row, start), millis(row, end)) match {
            case (Some(s), Some(e)) => Interval(Instant(s), Instant(e))
            case _ => null
          }
          case Some(_) => millis(row, instant).map(Instant(_)).orNull
          case None => null
        }
        new Feature(attributeIndexes.map(row.get), g, t)
      }
      FeatureSchemaRDD(rdd, schema)
    }
  }

  /** Writes features to a DataFrame with JSON geometry and timestamp time columns (the only encodings). */
  class DataFrameBuilder(val features: FeatureSchemaRDD,
                         val geometryEncodingType: Option[GeometryEncoding.Type],
                         val timeEncodingType: Option[TimeEncoding.Type]) {

    def geometryEncoding(encoding: GeometryEncoding.Type): DataFrameBuilder =
      new DataFrameBuilder(features, Some(encoding), timeEncodingType)

    def timeEncoding(encoding: TimeEncoding.Type): DataFrameBuilder =
      new DataFrameBuilder(features, geometryEncodingType, Some(encoding))

    def build(): DataFrame = {
      val schema = features.featureSchema
      def mark(key: String, value: String) = new MetadataBuilder().putString(key, value)
      val geometryField = schema.geometry.map { g =>
        val meta = mark(GeometryTypeKey, GeometryType.toEsriTypeString(g.geometryType))
        g.spatialReference.foreach(s => meta.putString(SrefKey,
          if (s.getID > 0) s"""{"wkid":${s.getID}}""" else s"""{"wkt":"${s.getText.replace("\"", "\\\"")}"}"""))
        StructField(schema.findUniqueName("geometry"), StringType, nullable = true, meta.build())
      }
      val timeFields = schema.timeType.toSeq.flatMap {
        case TimeType.Interval => Seq(
          StructField(schema.findUniqueName("time_start"), TimestampType, nullable = true, mark(TimeKey, "start").build()),
          StructField(schema.findUniqueName("time_end"), TimestampType, nullable = true, mark(TimeKey, "end").build()))
        case _ => Seq(StructField(schema.findUniqueName("time"), TimestampType, nullable = true, mark(TimeKey, "instant").build()))
      }
      val sparkSchema = StructType(FeatureMetadata.fromFeatureSchema(schema).schema.fields ++ geometryField ++ timeFields)
      val sref = schema.sref.orNull
      val hasGeometry = geometryField.isDefined
      val timeType = schema.timeType
      val rows = features.map { f =>
        val geometry = if (!hasGeometry) Nil
          else Seq(if (f.geometry == null || f.geometry.isEmpty) null else OperatorExportToJson.local().execute(sref, f.geometry))
        val time = timeType.toSeq.flatMap {
          case TimeType.Interval => f.time match {
            case i: Interval => Seq(new java.sql.Timestamp(i.start.milliseconds), new java.sql.Timestamp(i.end.milliseconds))
            case _ => Seq(null, null)
          }
          case _ => f.time match {
            case t: Instant => Seq(new java.sql.Timestamp(t.milliseconds))
            case _ => Seq(null)
          }
        }
        Row.fromSeq(f.attributes.toSeq ++ geometry ++ time)
      }
      SparkSession.builder().config(features.sparkContext.getConf).getOrCreate().createDataFrame(rows, sparkSchema)
    }
  }
}
