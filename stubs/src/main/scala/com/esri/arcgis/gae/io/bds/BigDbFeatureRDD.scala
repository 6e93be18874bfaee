// Stand-in for the analytics engine's spatiotemporal data store reader (com.esri.arcgis.gae.io.bds).
package com.esri.arcgis.gae.io.bds

import com.esri.arcgis.bds.elastic.HttpBDSClientFactory
import com.esri.arcgis.bds.spark.BDSUtils
import com.esri.arcgis.bds.{BDSFieldType, ConnectionInfo, FeatureFiles}
import com.esri.arcgis.gae.GAContext
import com.esri.arcgis.gae.io.sql.{QueryFilter, WhereFilter}
import com.esri.arcgis.gae.rdd.{FeatureMetadata, FeatureRDD}
import com.esri.arcgis.st.geometry.{Geometry, ImplicitMapGeometryOps, SpatialReference}
import com.esri.arcgis.st.time.{Instant, Interval, Time, TimeType}
import com.esri.arcgis.st.{Attribute, Feature, FeatureSchema}
import com.esri.core.geometry.OperatorIntersects
import org.apache.spark.{Partition, TaskContext}
import org.json4s.JNull

/** One feature file of a data source. */
private[bds] case class BigDbPartition(index: Int, path: String) extends Partition

/**
 * The features of data source `datasetName` of the spatiotemporal data store, one partition a
 * feature file, with the data source's schema (see `BDSUtils.toFeatureSchema`) cut to the fields
 * that `queryFilter` asks for (names it has that are no attribute, such as the geometry field, are
 * left alone). The filter's where clause may read every stored field but the geometry, the time
 * fields included; its extent keeps the features whose geometry meets it and its interval those
 * whose time meets it.
 */
class BigDbFeatureRDD private(ga: GAContext, val datasetName: String, schema: FeatureSchema, files: Array[String],
                              decoder: BigDbFeatureRDD.Decoder) extends FeatureRDD(ga, Nil) {

  override lazy val featureSchema: FeatureSchema = schema

  lazy val metadata: FeatureMetadata = FeatureMetadata.fromFeatureSchema(schema)

  override protected def getPartitions: Array[Partition] =
    files.zipWithIndex.map { case (path, i) => BigDbPartition(i, path): Partition }

  override def compute(split: Partition, context: TaskContext): Iterator[Feature] = {
    val source = scala.io.Source.fromFile(split.asInstanceOf[BigDbPartition].path, "UTF-8")
    context.addTaskCompletionListener[Unit](_ => source.close())
    source.getLines().filter(_.nonEmpty).flatMap(decoder.decode)
  }
}

object BigDbFeatureRDD {

  /** The features of `datasetName` that `queryFilter` selects. */
  def apply(ga: GAContext, datasetName: String, queryFilter: Option[QueryFilter], conn: ConnectionInfo): FeatureRDD = {
    val client = HttpBDSClientFactory.getClient(conn)
    val dataSource = client.getDataSource(datasetName)
    val stored = dataSource.getSchema
    val schema = BDSUtils.toFeatureSchema(dataSource)
    val filter = queryFilter.getOrElse(QueryFilter())

    // every stored field but the geometry, for the where clause
    val fields = stored.getFields.filterNot(f => f.getType == BDSFieldType.GeoPoint || f.getType == BDSFieldType.GeoShape ||
      Option(stored.getGeometryField).exists(_.equalsIgnoreCase(f.getName)))
    val fullSchema = FeatureSchema(fields.map(f => Attribute(f.getName, BDSUtils.attributeDataType(f.getType))),
      schema.geometry, schema.time)
    val outSchema = filter.fieldFilter.someFields match {
      case Some(names) => schema.copy(attributes = schema.attributes.filter(a => names.exists(_.equalsIgnoreCase(a.name))))
      case None => schema
    }
    val geometryField = if (schema.geometry.isDefined) Option(stored.getGeometryField) else None
    val extent = if (geometryField.isEmpty) None else filter.filterExtent.map { e =>
      Option(e.project(schema.sref.orNull).getGeometry).getOrElse(new com.esri.core.geometry.Envelope())
    }
    val decoder = Decoder(
      fields.map(f => (f.getName, f.getType)),
      outSchema.attributes.map(a => fields.indexWhere(_.getName == a.name)).toArray,
      geometryField,
      schema.timeType,
      Option(stored.getStartTimeField),
      Option(stored.getEndTimeField),
      filter.whereClause.map(_.createFilter(fullSchema)),
      extent,
      schema.sref,
      filter.filterInterval)
    new BigDbFeatureRDD(ga, datasetName, outSchema, client.featureFiles(datasetName).map(_.getPath).toArray, decoder)
  }

  /**
   * Turns stored lines into features: reads `fields` (name, type) as the full attributes, keeps
   * those at `outIndexes`, reads the geometry from `geometryField` and the time from the time
   * fields, and keeps a feature only when the where filter, the extent and the interval accept it.
   */
  private[bds] case class Decoder(fields: Array[(String, BDSFieldType)], outIndexes: Array[Int],
                                  geometryField: Option[String], timeType: Option[TimeType],
                                  startField: Option[String], endField: Option[String],
                                  where: Option[WhereFilter], extent: Option[Geometry],
                                  sref: Option[SpatialReference], interval: Option[Interval]) {

    def decode(line: String): Option[Feature] = {
      val values = FeatureFiles.parse(line)
      val all: Array[Any] = fields.map { case (name, t) => FeatureFiles.decode(values.getOrElse(name, JNull), t) }
      val geometry = geometryField.map(g => FeatureFiles.decodeGeometry(values.getOrElse(g, JNull))).orNull
      val time = timeType.map(readTime(values, _)).orNull
      val keep = where.forall(_.accepts(new Feature(all, geometry, time))) &&
        extent.forall(e => !Geometry.isNullOrEmpty(geometry) && OperatorIntersects.local().execute(geometry, e, sref.orNull, null)) &&
        interval.forall(i => meets(time, i))
      if (keep) Some(new Feature(outIndexes.map(all(_)), geometry, time)) else None
    }

    private def millis(values: Map[String, org.json4s.JValue], field: Option[String]): Option[Long] =
      field.flatMap(f => FeatureFiles.plain(values.getOrElse(f, JNull)) match {
        case n: java.lang.Number => Some(n.longValue)
        case _ => None
      })

    private def readTime(values: Map[String, org.json4s.JValue], t: TimeType): Time = {
      val start = millis(values, startField)
      t match {
        case TimeType.Interval => (start, millis(values, endField)) match {
          case (Some(s), Some(e)) => Interval(Instant(s), Instant(e))
          case _ => null
        }
        case _ => start.map(Instant(_)).orNull
      }
    }

    private def meets(time: Time, i: Interval): Boolean = time match {
      case t: Instant => !i.isEmpty && t.milliseconds >= i.start.milliseconds && t.milliseconds <= i.end.milliseconds
      case t: Interval => !i.isEmpty && !t.isEmpty && t.start.milliseconds <= i.end.milliseconds &&
        t.end.milliseconds >= i.start.milliseconds
      case _ => false
    }
  }
}

/** Helpers for the spatiotemporal data store's failures. */
object BigDbUtil {

  /** The failure of each node of the cluster, by node, from a "no nodes left" failure. */
  def getNodeFailureMap(e: Throwable): Map[String, Throwable] =
    throw new UnsupportedOperationException("Node failures of the store are not supported")
}
