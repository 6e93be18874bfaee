// Stand-in for the spatiotemporal big data store's client (com.esri.arcgis.bds.elastic): a store in files.
package com.esri.arcgis.bds.elastic

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}

import com.esri.arcgis.bds._
import com.esri.arcgis.bds.util.Validator
import com.esri.arcgis.discovery.util.SiteConfig
import org.json4s._
import org.json4s.jackson.JsonMethods

import scala.collection.JavaConverters._
import scala.collection.immutable.ListMap

/** The outcome of a change to the store: failed, with a message, or not. */
class BDSResponse private[bds] (failureMessage: Option[String]) extends Serializable {
  def hasFailed: Boolean = failureMessage.isDefined

  def getFailureMessage: String = failureMessage.orNull
}

/**
 * A client of one store cluster. The cluster is the folder `bds/<clusterName>` of the site's
 * runtime folder; each data source is a folder in it holding `schema.json` (geometry type, fields,
 * special fields, storage settings), `metadata.json` (the metadata properties) and, once written,
 * its features (folder `features`, see [[FeatureFiles]]).
 */
class BDSClient private[bds] (clusterDir: File) {

  private def dir(name: String): File = new File(clusterDir, name)

  /** The folder of the data source of that name (whether it exists or not). */
  def dataSourceDir(name: String): File = dir(name)

  /** The feature files of the data source, in write order (see [[FeatureFiles]]). */
  def featureFiles(name: String): Seq[File] = FeatureFiles.partFiles(dir(name))

  /**
   * The stored features of the data source, read from its files without Spark, in store order:
   * each one's values by field name in the data source's field order (the object id and global
   * id included; dates as epoch milliseconds, whole numbers as Long, others as Double, String or
   * Boolean; null for no value), and its geometry, if it has one, as JSON text without
   * spatial reference (the store keeps WGS 84). Throws when the data source does not exist.
   */
  def readFeatures(name: String): Iterator[StoredFeature] = {
    val dataSource = getDataSource(name)
    val geometryField = Option(dataSource.getSchema.getGeometryField)
    val fields = dataSource.getSchema.getFields.map(_.getName).filterNot(n => geometryField.contains(n)).toList
    featureFiles(name).iterator.flatMap { file =>
      Files.readAllLines(file.toPath, StandardCharsets.UTF_8).asScala.iterator.filter(_.nonEmpty)
    }.map { line =>
      val values = FeatureFiles.parse(line)
      StoredFeature(ListMap(fields.map(f => f -> FeatureFiles.plain(values.getOrElse(f, JNull))): _*),
        geometryField.flatMap(g => FeatureFiles.geometryText(values.getOrElse(g, JNull))))
    }
  }

  private def schemaFile(name: String): File = new File(dir(name), "schema.json")

  private def metadataFile(name: String): File = new File(dir(name), "metadata.json")

  def doesDataSourceExist(name: String): Boolean = Validator.isValidDataSourceName(name) && schemaFile(name).isFile

  /** Deletes the data source and everything stored in it. */
  def remove(name: String, waitForCompletion: Boolean): BDSResponse = {
    if (!doesDataSourceExist(name)) new BDSResponse(Some(s"data source [$name] does not exist"))
    else {
      delete(dir(name).toPath)
      new BDSResponse(None)
    }
  }

  /**
   * Creates the data source of the request: its fields are the request's, after an object id
   * field (the request's OID field name, a long) and a global id field (a string).
   */
  def createDataSource(request: CreateRequest): BDSResponse = {
    val name = request.name
    if (!Validator.isValidDataSourceName(name)) new BDSResponse(Some(s"invalid data source name [$name]"))
    else if (doesDataSourceExist(name)) new BDSResponse(Some(s"data source [$name] already exists"))
    else {
      val schema = request.schema
      val taken = schema.getFields.map(_.getName.toLowerCase).toSet
      val oid = Option(request.oidFieldName)
      val globalId = Iterator.from(0).map(i => if (i == 0) "globalid" else s"globalid_$i")
        .find(n => !taken.contains(n) && !oid.exists(_.equalsIgnoreCase(n))).get
      val fields = oid.map(new BDSField(_, BDSFieldType.Long)).toSeq ++ Seq(new BDSField(globalId, BDSFieldType.String)) ++
        schema.getFields.filterNot(f => oid.exists(_.equalsIgnoreCase(f.getName)))
      val schemaJson = JObject(
        "name" -> JString(name),
        "geometryType" -> JString(request.geometryType.name),
        "fields" -> JArray(fields.map(f => JObject("name" -> JString(f.getName), "type" -> JString(f.getType.name))).toList),
        "geometryField" -> str(schema.getGeometryField),
        "startTimeField" -> str(schema.getStartTimeField),
        "endTimeField" -> str(schema.getEndTimeField),
        "trackIdField" -> str(schema.getTrackIdField),
        "numOfShards" -> JInt(request.numOfShards),
        "refreshInterval" -> JInt(request.refreshInterval),
        "replicationFactor" -> JInt(request.replicationFactor),
        "geoShapePrecision" -> str(request.geoShapePrecision),
        "esriGeoHashes" -> Option(request.esriGeoHashes).map(JsonMethods.parse(_)).getOrElse(JNull)
      )
      val metadata = new java.util.LinkedHashMap[String, String]()
      oid.foreach(metadata.put("oidFieldName", _))
      metadata.put("globalIdFieldName", globalId)
      Option(schema.getGeometryField).foreach(metadata.put("geometryFieldName", _))
      metadata.put("geometryType", request.geometryType.name)
      Option(schema.getStartTimeField).foreach(metadata.put("startTimeFieldName", _))
      Option(schema.getEndTimeField).foreach(metadata.put("endTimeFieldName", _))
      Option(schema.getTrackIdField).foreach(metadata.put("trackIdFieldName", _))
      metadata.put("refreshInterval", request.refreshInterval.toString)
      metadata.put("replicationFactor", request.replicationFactor.toString)
      dir(name).mkdirs()
      write(schemaFile(name), schemaJson)
      updateMetadataProperties(name, metadata)
      new BDSResponse(None)
    }
  }

  /** The data source of that name; throws when there is none. */
  def getDataSource(name: String): DataSource = {
    val json = read(schemaFile(name), name)
    val fields = (json \ "fields").children.map { f =>
      new BDSField(SiteConfig.string(f, "name"), BDSFieldType.fromName(SiteConfig.string(f, "type")))
    }.toArray
    val schema = new BDSSchema(fields, opt(json, "geometryField"), opt(json, "startTimeField"), opt(json, "endTimeField"),
      opt(json, "trackIdField"))
    new DataSource(name, EsriGeometryType.fromName(SiteConfig.string(json, "geometryType")), schema,
      getMetadataProperties(name))
  }

  /** A copy of the data source's metadata properties. */
  def getMetadataProperties(name: String): java.util.Map[String, String] = {
    val map = new java.util.LinkedHashMap[String, String]()
    read(metadataFile(name), name) match {
      case JObject(fields) => fields.foreach { case (k, v) => map.put(k, v match {
        case JString(s) => s
        case _ => null
      }) }
      case _ =>
    }
    map
  }

  /** Replaces the data source's metadata properties by `properties`. */
  def updateMetadataProperties(name: String, properties: java.util.Map[String, String]): Unit = {
    if (!schemaFile(name).isFile) throw new IllegalArgumentException(s"data source [$name] does not exist")
    write(metadataFile(name), JObject(properties.asScala.toList.map { case (k, v) => k -> str(v) }))
  }

  def getFields(name: String): Array[BDSField] = getDataSource(name).getSchema.getFields

  private def str(s: String): JValue = if (s == null) JNull else JString(s)

  private def opt(json: JValue, key: String): String = json \ key match {
    case JString(s) => s
    case _ => null
  }

  private def read(file: File, name: String): JValue = {
    if (!file.isFile) throw new IllegalArgumentException(s"data source [$name] does not exist")
    JsonMethods.parse(new String(Files.readAllBytes(file.toPath), StandardCharsets.UTF_8))
  }

  private def write(file: File, json: JValue): Unit =
    Files.write(file.toPath, JsonMethods.pretty(JsonMethods.render(json)).getBytes(StandardCharsets.UTF_8))

  private def delete(path: Path): Unit = {
    if (Files.isDirectory(path)) Files.list(path).iterator.asScala.toList.foreach(delete)
    Files.deleteIfExists(path)
  }
}

/**
 * A stored feature as plain values: its values by field name, in field order, and its geometry as
 * JSON text (WGS 84, no spatial reference), if any.
 */
case class StoredFeature(attributes: ListMap[String, Any], geometry: Option[String])

object BDSClient {
  /** The folder of a cluster of the store, in the site's runtime folder. */
  private[bds] def clusterDir(clusterName: String): File = new File(new File(SiteConfig.runtimeDir, "bds"), clusterName)

  /** The client of the cluster of that name. */
  def forCluster(clusterName: String): BDSClient = new BDSClient(clusterDir(clusterName))

  /** The stored features of data source `name` of cluster `clusterName` (see [[BDSClient.readFeatures]]). */
  def readFeatures(clusterName: String, name: String): Iterator[StoredFeature] = forCluster(clusterName).readFeatures(name)
}

/** Clients of the store by connection. */
object HttpBDSClientFactory {
  def getClient(info: ConnectionInfo): BDSClient = BDSClient.forCluster(info.getClusterName)
}

/** The store's field type names. */
object BDSFieldTypeUtils {
  /** The field type of a store type name (`boolean`, `date`, `double`, ..., `string`, `binary`). */
  def fromEsFieldType(esType: String): BDSFieldType = BDSFieldType.fromName(esType)
}
