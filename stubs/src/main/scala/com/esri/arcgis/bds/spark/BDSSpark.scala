// Stand-in for the spatiotemporal big data store's Spark writer and schema helpers (com.esri.arcgis.bds.spark).
package com.esri.arcgis.bds.spark

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, StandardCopyOption}
import java.util.UUID

import com.esri.arcgis.bds.elastic.HttpBDSClientFactory
import com.esri.arcgis.bds.{BDSFieldType, ConnectionInfo, DataSource, FeatureFiles}
import com.esri.arcgis.st.{Attribute, AttributeDataType, Feature, FeatureSchema, GeometryInfo, TimeInfo}
import com.esri.arcgis.st.geometry.{GeometryType, SpatialReference}
import com.esri.arcgis.st.time.{Instant, Interval, TimeType}
import org.apache.spark.TaskContext
import org.apache.spark.rdd.RDD
import org.json4s._
import org.json4s.jackson.JsonMethods

import scala.util.Try

/** Keys of the write settings. */
object ConfigOptions {
  /** "true" to create a missing data source on write. */
  val BDS_DATASOURCE_AUTO_CREATE = "bds.datasource.auto.create"
  /** "true" when writing into a new data source; this store continues the data source's object id sequence either way. */
  val BDS_SET_OID_SEED = "bds.set.oid.seed"
  /** "true" to fail the write on the first rejected feature. */
  val BDS_WRITE_THROW_ON_ERROR = "bds.write.throw.on.error"
}

/**
 * Writes features into a data source of the store, through Spark: each task writes its features
 * to a file of their own (see [[FeatureFiles]]), each feature with a new global id; then each
 * file gets its features' object ids, continuing the data source's sequence (so that appended
 * features get new ids too, whatever `BDS_SET_OID_SEED` says), and is renamed into place.
 */
object BDSSpark {

  /**
   * Writes `features` (of `schema`) into the existing data source `dataSourceName`: each attribute
   * to the data source field of its name, the time to the start (and end) time field and the
   * geometry (in the store's WGS 84) to the geometry field. Throws when the data source does not
   * exist or lacks a field of the schema; with `BDS_WRITE_THROW_ON_ERROR` "false", a feature whose
   * values do not fit the fields is left out, otherwise it fails the write.
   */
  def saveFeaturesToBDS(features: RDD[Feature], info: ConnectionInfo, dataSourceName: String, cfg: Map[String, String],
                        schema: FeatureSchema): Unit = {
    val client = HttpBDSClientFactory.getClient(info)
    if (!client.doesDataSourceExist(dataSourceName)) {
      if (cfg.get(ConfigOptions.BDS_DATASOURCE_AUTO_CREATE).exists(_.equalsIgnoreCase("true")))
        throw new UnsupportedOperationException("Creating a data source on write is not supported")
      throw new IllegalArgumentException(s"data source [$dataSourceName] does not exist")
    }
    val dataSource = client.getDataSource(dataSourceName)
    val throwOnError = !cfg.get(ConfigOptions.BDS_WRITE_THROW_ON_ERROR).exists(_.equalsIgnoreCase("false"))
    val encoder = FeatureEncoder(schema, dataSource, throwOnError)
    val oidField = Option(dataSource.getProperties.get("oidFieldName"))

    val dir = client.dataSourceDir(dataSourceName)
    val featuresDir = FeatureFiles.folder(dir)
    val writeId = f"${System.currentTimeMillis}%013d${new java.util.Random().nextInt(1000)}%03d"
    val tmpDir = new File(featuresDir, s"_tmp-$writeId")
    tmpDir.mkdirs()
    val tmpPath = tmpDir.getPath
    val featuresPath = featuresDir.getPath
    try {
      val sc = features.sparkContext
      val counts = sc.runJob(features, (ctx: TaskContext, it: Iterator[Feature]) =>
        encoder.writeTask(new File(tmpPath, f"part-${ctx.partitionId}%05d"), it))
      val firstOid = FeatureFiles.nextOid(dir)
      val starts = counts.scanLeft(firstOid)(_ + _)
      val files = counts.indices.filter(counts(_) > 0).map(p => (p, starts(p)))
      FeatureFiles.setNextOid(dir, starts.last) // ids taken even if what follows fails: never given twice
      if (files.nonEmpty) {
        sc.parallelize(files, files.size).foreach { case (p, start) =>
          val tmp = new File(tmpPath, f"part-$p%05d")
          val done = new File(tmpPath, f"part-$writeId-$p%05d.json")
          FeatureEncoder.numberFeatures(tmp, done, oidField, start)
          Files.move(done.toPath, new File(featuresPath, done.getName).toPath, StandardCopyOption.ATOMIC_MOVE)
        }
      }
    } finally {
      Option(tmpDir.listFiles).foreach(_.foreach(_.delete()))
      tmpDir.delete()
    }
  }
}

/**
 * Writes features as stored lines: `attributes` are (index in the feature, field name, field
 * type), the time goes to `startField`/`endField` and the geometry to `geometryField`; each line
 * gets a new global id in `globalIdField`.
 */
private[spark] case class FeatureEncoder(attributes: Array[(Int, String, BDSFieldType)], geometryField: Option[String],
                                         startField: Option[String], endField: Option[String],
                                         globalIdField: Option[String], throwOnError: Boolean) {

  /** The stored line of a feature. */
  def encode(f: Feature): String = {
    val (start, end) = f.time match {
      case i: Interval if !i.isEmpty => (Some(i.start.milliseconds), Some(i.end.milliseconds))
      case i: Instant => (Some(i.milliseconds), Some(i.milliseconds))
      case _ => (None, None)
    }
    def time(t: Option[Long]): JValue = t.map(ms => JInt(BigInt(ms)): JValue).getOrElse(JNull)
    val fields = globalIdField.map(_ -> JString("{" + UUID.randomUUID.toString.toUpperCase + "}")).toList ++
      attributes.map { case (i, name, t) => name -> FeatureFiles.encode(f.attributes(i), t) } ++
      startField.map(_ -> time(start)) ++
      endField.map(_ -> time(end)) ++
      geometryField.map(_ -> FeatureFiles.encodeGeometry(f.geometry))
    JsonMethods.compact(JsonMethods.render(JObject(fields)))
  }

  /** Writes the lines of `features` to `file`; the number written. */
  def writeTask(file: File, features: Iterator[Feature]): Long = {
    val out = Files.newBufferedWriter(file.toPath, StandardCharsets.UTF_8)
    try {
      var n = 0L
      features.foreach { f =>
        val line = if (throwOnError) Some(encode(f)) else Try(encode(f)).toOption
        line.foreach { l =>
          out.write(l)
          out.newLine()
          n += 1
        }
      }
      n
    } finally out.close()
  }
}

private[spark] object FeatureEncoder {

  /** The encoder of features of `schema` into `dataSource`; throws when a schema field is not in it. */
  def apply(schema: FeatureSchema, dataSource: DataSource, throwOnError: Boolean): FeatureEncoder = {
    val ds = dataSource.getSchema
    val fields = ds.getFields
    val attributes = schema.attributes.zipWithIndex.map { case (a, i) =>
      fields.find(_.getName == a.name).orElse(fields.find(_.getName.equalsIgnoreCase(a.name)))
        .map(f => (i, f.getName, f.getType))
        .getOrElse(throw new IllegalArgumentException(
          s"field [${a.name}] is not a field of data source [${dataSource.getName}]"))
    }.toArray
    val geometryField = if (schema.geometry.isDefined) Option(ds.getGeometryField) else None
    val timeFields = if (schema.time.isDefined) (Option(ds.getStartTimeField), Option(ds.getEndTimeField)) else (None, None)
    new FeatureEncoder(attributes, geometryField, timeFields._1, timeFields._2,
      Option(dataSource.getProperties.get("globalIdFieldName")), throwOnError)
  }

  /** Copies the lines of `from` to `to`, giving them object ids in `oidField` from `start` on; deletes `from`. */
  def numberFeatures(from: File, to: File, oidField: Option[String], start: Long): Unit = {
    val prefix = oidField.map(f => "{" + JsonMethods.compact(JsonMethods.render(JString(f))) + ":")
    val in = Files.newBufferedReader(from.toPath, StandardCharsets.UTF_8)
    val out = Files.newBufferedWriter(to.toPath, StandardCharsets.UTF_8)
    try {
      var oid = start
      Iterator.continually(in.readLine()).takeWhile(_ != null).foreach { line =>
        out.write(prefix match {
          case Some(p) => p + oid + (if (line == "{}") "}" else "," + line.substring(1))
          case None => line
        })
        out.newLine()
        oid += 1
      }
    } finally {
      in.close()
      out.close()
    }
    from.delete()
  }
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
      .map(f => Attribute(f.getName, attributeDataType(f.getType)))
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

  /** The attribute type of a store field type (booleans, binaries and geometries as text). */
  def attributeDataType(t: BDSFieldType): AttributeDataType = t match {
    case BDSFieldType.Date => AttributeDataType.Date
    case BDSFieldType.Double => AttributeDataType.Float64
    case BDSFieldType.Float => AttributeDataType.Float32
    case BDSFieldType.Integer => AttributeDataType.Int32
    case BDSFieldType.Long => AttributeDataType.Int64
    case BDSFieldType.Short => AttributeDataType.Int16
    case _ => AttributeDataType.String
  }
}
