// Stand-in for the spatiotemporal big data store's feature storage (com.esri.arcgis.bds): features in JSON-lines files.
package com.esri.arcgis.bds

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.Base64

import com.esri.core.geometry.{Geometry, OperatorExportToJson, OperatorImportFromJson}
import org.json4s._
import org.json4s.jackson.JsonMethods

/**
 * How the features of a data source are kept: in the folder `features` of the data source's
 * folder, as files `part-<write>-<task>.json` holding one JSON object a line, a feature's values by
 * field name: numbers, strings and booleans as they are, dates as epoch milliseconds, binaries in
 * base64, the geometry field as a JSON geometry (without spatial reference: the store keeps
 * WGS 84), and null for no value. The file `next-oid` holds the next free object id. A write only
 * adds files, and a file shows up (is renamed into place) once it is whole.
 */
object FeatureFiles {

  val FolderName = "features"

  private val PartFile = """part-.*\.json""".r

  private val NextOidFile = "next-oid"

  /** The features folder of a data source's folder. */
  def folder(dataSourceDir: File): File = new File(dataSourceDir, FolderName)

  /** The feature files of a data source, in write order. */
  def partFiles(dataSourceDir: File): Seq[File] =
    Option(folder(dataSourceDir).listFiles).map(_.toSeq).getOrElse(Nil)
      .filter(f => f.isFile && PartFile.pattern.matcher(f.getName).matches)
      .sortBy(_.getName)

  /** The next free object id of a data source (1 when none was given yet). */
  def nextOid(dataSourceDir: File): Long = {
    val file = new File(folder(dataSourceDir), NextOidFile)
    if (file.isFile) new String(Files.readAllBytes(file.toPath), StandardCharsets.UTF_8).trim.toLong else 1L
  }

  def setNextOid(dataSourceDir: File, next: Long): Unit = {
    folder(dataSourceDir).mkdirs()
    Files.write(new File(folder(dataSourceDir), NextOidFile).toPath, next.toString.getBytes(StandardCharsets.UTF_8))
  }

  /** The values of one stored line, by field name. */
  def parse(line: String): Map[String, JValue] = JsonMethods.parse(line) match {
    case JObject(fields) => fields.toMap
    case other => throw new IllegalArgumentException(s"not a stored feature: $line")
  }

  /** The stored form of an engine value of a field of type `t`; throws when it is none of that type. */
  def encode(value: Any, t: BDSFieldType): JValue = (value, t) match {
    case (null, _) => JNull
    case (v, BDSFieldType.Date) => JInt(BigInt(epochMillis(v)))
    case (v, BDSFieldType.Long | BDSFieldType.Integer | BDSFieldType.Short) => JInt(BigInt(number(v).longValue))
    case (v, BDSFieldType.Double | BDSFieldType.Float) =>
      val d = v match {
        case f: java.lang.Float => java.lang.Double.parseDouble(f.toString)
        case _ => number(v).doubleValue
      }
      if (d.isNaN || d.isInfinite) JNull else JDouble(d)
    case (b: java.lang.Boolean, BDSFieldType.Boolean) => JBool(b)
    case (s: String, BDSFieldType.Boolean) if s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false") => JBool(s.toBoolean)
    case (bytes: Array[Byte], BDSFieldType.Binary) => JString(Base64.getEncoder.encodeToString(bytes))
    case (v, BDSFieldType.String | BDSFieldType.Binary) => JString(v.toString)
    case (v, _) => throw new IllegalArgumentException(s"value [$v] does not fit a field of type $t")
  }

  /**
   * The engine value of a stored value of a field of type `t`: dates as java.sql.Timestamp,
   * numbers as the field's type, booleans and binaries as text.
   */
  def decode(value: JValue, t: BDSFieldType): Any = plain(value) match {
    case null => null
    case v => t match {
      case BDSFieldType.Date => new java.sql.Timestamp(number(v).longValue)
      case BDSFieldType.Long => number(v).longValue
      case BDSFieldType.Integer => number(v).intValue
      case BDSFieldType.Short => number(v).shortValue
      case BDSFieldType.Double => number(v).doubleValue
      case BDSFieldType.Float => number(v).floatValue
      case _ => v.toString
    }
  }

  /** A stored value as a plain value: Long, Double, String, Boolean or null. */
  def plain(value: JValue): Any = value match {
    case JInt(i) => if (i.isValidLong) i.longValue else i.doubleValue
    case JLong(l) => l
    case JDouble(d) => d
    case JDecimal(d) => d.doubleValue
    case JString(s) => s
    case JBool(b) => b
    case _ => null
  }

  /** The stored form of a geometry (null when it is null or empty). */
  def encodeGeometry(geometry: Geometry): JValue =
    if (geometry == null || geometry.isEmpty) JNull
    else JsonMethods.parse(OperatorExportToJson.local().execute(null, geometry))

  /** The geometry of a stored geometry value (null when there is none). */
  def decodeGeometry(value: JValue): Geometry = value match {
    case obj: JObject => OperatorImportFromJson.local().execute(Geometry.Type.Unknown, geometryJson(obj)).getGeometry
    case _ => null
  }

  /** The JSON text of a stored geometry value, if there is one. */
  def geometryText(value: JValue): Option[String] = value match {
    case obj: JObject => Some(geometryJson(obj))
    case _ => None
  }

  private def geometryJson(obj: JObject): String = JsonMethods.compact(JsonMethods.render(obj))

  private def epochMillis(v: Any): Long = v match {
    case d: java.util.Date => d.getTime
    case i: java.time.Instant => i.toEpochMilli
    case i: com.esri.arcgis.st.time.Instant => i.milliseconds
    case n: java.lang.Number => n.longValue
    case other => throw new IllegalArgumentException(s"value [$other] is not a date")
  }

  private def number(v: Any): java.lang.Number = v match {
    case n: java.lang.Number => n
    case d: java.util.Date => d.getTime
    case s: String if s.trim.nonEmpty => BigDecimal(s.trim).bigDecimal
    case other => throw new IllegalArgumentException(s"value [$other] is not a number")
  }
}
