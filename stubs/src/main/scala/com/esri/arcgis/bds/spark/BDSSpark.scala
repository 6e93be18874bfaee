// Stand-in for the spatiotemporal big data store's Spark reader and writer (com.esri.arcgis.bds.spark).
package com.esri.arcgis.bds.spark

import com.esri.arcgis.bds.{BDSFieldType, ConnectionInfo, DataSource}
import com.esri.arcgis.st.{Attribute, AttributeDataType, FeatureSchema, GeometryInfo, TimeInfo}
import com.esri.arcgis.st.geometry.{GeometryType, SpatialReference}
import com.esri.arcgis.st.time.TimeType
import org.apache.spark.rdd.RDD

/** Keys of the write settings. */
object ConfigOptions {
  /** "true" to create a missing data source on write. */
  val BDS_DATASOURCE_AUTO_CREATE = "bds.datasource.auto.create"
  /** "true" to give written features new object ids. */
  val BDS_SET_OID_SEED = "bds.set.oid.seed"
  /** "true" to fail the write on the first rejected feature. */
  val BDS_WRITE_THROW_ON_ERROR = "bds.write.throw.on.error"
}

/** Writes features into a data source of the store. */
object BDSSpark {
  def saveFeaturesToBDS(features: RDD[_], info: ConnectionInfo, dataSourceName: String, cfg: Map[String, String],
                        schema: FeatureSchema): Unit =
    throw new UnsupportedOperationException("not done yet: writing features into a spatiotemporal data source")
}

/** Data source descriptions as feature schemas. */
object BDSUtils {

  /**
   * The schema of the features of a data source: every field but the geometry and time fields as
   * an attribute (booleans and binaries as text, the engine having neither), the geometry in WGS 84
   * (the store keeps features in WGS 84), and an instant or interval time from the start and end
   * time fields.
   */
  def toFeatureSchema(dataSource: DataSource): FeatureSchema = {
    val schema = dataSource.getSchema
    val special = Seq(schema.getGeometryField, schema.getStartTimeField, schema.getEndTimeField).filter(_ != null)
    val attributes = schema.getFields.toSeq
      .filterNot(f => special.exists(_.equalsIgnoreCase(f.getName)))
      .filterNot(f => f.getType == BDSFieldType.GeoPoint || f.getType == BDSFieldType.GeoShape)
      .map(f => Attribute(f.getName, dataType(f.getType)))
    val geometryType = GeometryType.fromEsriType(dataSource.getGeometryType.name)
    val geometry =
      if (schema.getGeometryField == null || geometryType == GeometryType.Unknown) None
      else Some(GeometryInfo(geometryType, Some(SpatialReference(4326))))
    val time = (Option(schema.getStartTimeField), Option(schema.getEndTimeField)) match {
      case (Some(_), Some(_)) => Some(TimeInfo(TimeType.Interval))
      case (Some(_), None) => Some(TimeInfo(TimeType.Instant))
      case _ => None
    }
    FeatureSchema(attributes, geometry, time)
  }

  private def dataType(t: BDSFieldType): AttributeDataType = t match {
    case BDSFieldType.Date => AttributeDataType.Date
    case BDSFieldType.Double => AttributeDataType.Float64
    case BDSFieldType.Float => AttributeDataType.Float32
    case BDSFieldType.Integer => AttributeDataType.Int32
    case BDSFieldType.Long => AttributeDataType.Int64
    case BDSFieldType.Short => AttributeDataType.Int16
    case _ => AttributeDataType.String
  }
}
