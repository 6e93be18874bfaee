// Stand-in for the analytics engine's shapefile access (com.esri.arcgis.gae.io.shp).
package com.esri.arcgis.gae.io.shp

import java.io.{DataInputStream, EOFException, InputStream}
import java.nio.charset.StandardCharsets
import java.nio.{ByteBuffer, ByteOrder}
import java.sql.Timestamp
import java.time.LocalDate
import java.time.format.DateTimeFormatter

import com.esri.arcgis.st.geometry.{Geometry, GeometryType, SpatialReference}
import com.esri.core.{geometry => core}
import org.apache.commons.io.IOUtils
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.spark.sql.types._

/**
 * A shapefile (`.shp` with its `.dbf` and `.prj`) at `path` of `fs`: shapes read as shape
 * records, attributes from the dBASE table.
 */
class Shapefile(val fs: FileSystem, val path: Path) {

  /** A reader of the shapefile's features, one at a time. */
  def createFeatureReader(): ShapefileFeatureReader = new ShapefileFeatureReader(this)

  /** The shape type of the `.shp` header. */
  def readGeometryType(): GeometryType = {
    val header = new Array[Byte](100)
    val in = fs.open(path)
    try IOUtils.readFully(in, header) finally in.close()
    Shapefile.geometryType(ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt(32))
  }

  /**
   * The spatial reference of the `.prj` file: the wkid of its last `AUTHORITY["EPSG", n]` or of a
   * WGS 1984 geographic system, else the text itself.
   */
  def readSpatialReference(): SpatialReference = {
    val prj = Shapefile.sibling(fs, path, "prj").getOrElse(throw new java.io.FileNotFoundException(s"No .prj file for $path"))
    val in = fs.open(prj)
    val wkt = try IOUtils.toString(in, StandardCharsets.UTF_8).trim finally in.close()
    val authority = """AUTHORITY\s*\[\s*"EPSG"\s*,\s*"?(\d+)"?\s*\]""".r.findAllMatchIn(wkt).toSeq.lastOption.map(_.group(1).toInt)
    authority.orElse {
      if (wkt.startsWith("GEOGCS") && wkt.matches("""(?s)GEOGCS\s*\[\s*"(GCS_WGS_1984|WGS 84)".*""")) Some(4326) else None
    }.map(SpatialReference(_)).getOrElse(SpatialReference(wkt))
  }

  /** The attribute fields of the `.dbf` table as Spark fields. */
  def readSchema(): Seq[StructField] = {
    val in = Shapefile.open(fs, Shapefile.sibling(fs, path, "dbf").getOrElse(throw new java.io.FileNotFoundException(s"No .dbf file for $path")))
    try DbfHeader.read(in).fields.map(_.sparkField) finally in.close()
  }
}

object Shapefile {
  def get(fs: FileSystem, path: Path): Shapefile = new Shapefile(fs, path)

  /** The geometry type of a shape type code (its Z and M variants included). */
  private[shp] def geometryType(shapeType: Int): GeometryType = shapeType % 10 match {
    case 1 => GeometryType.Point
    case 3 => GeometryType.Polyline
    case 5 => GeometryType.Polygon
    case 8 => GeometryType.MultiPoint
    case _ => throw new IllegalArgumentException(s"Unsupported shape type $shapeType")
  }

  /** The file beside `shp` with the extension `ext` (either case). */
  private[shp] def sibling(fs: FileSystem, shp: Path, ext: String): Option[Path] = {
    val base = shp.getName.replaceFirst("""\.[^.]*$""", "")
    Seq(ext, ext.toUpperCase).map(e => new Path(shp.getParent, s"$base.$e")).find(fs.exists)
  }

  private[shp] def open(fs: FileSystem, path: Path): DataInputStream = new DataInputStream(new java.io.BufferedInputStream(fs.open(path)))
}

/** A field of a dBASE table: its name, type letter, width and decimal count. */
private[shp] case class DbfField(name: String, kind: Char, length: Int, decimals: Int) {

  def sparkField: StructField = StructField(name, kind match {
    case 'N' if decimals == 0 && length <= 9 => IntegerType
    case 'N' if decimals == 0 && length <= 18 => LongType
    case 'N' | 'F' => DoubleType
    case 'D' => TimestampType
    case _ => StringType
  })

  /** The value of the field's text in a record; null when blank or unreadable. */
  def value(text: String): AnyRef = {
    val t = text.trim
    if (t.isEmpty || t.forall(_ == '*')) null
    else sparkField.dataType match {
      case IntegerType => scala.util.Try(Int.box(t.toInt)).getOrElse(null)
      case LongType => scala.util.Try(Long.box(t.toLong)).getOrElse(null)
      case DoubleType => scala.util.Try(Double.box(t.toDouble)).getOrElse(null)
      case TimestampType => scala.util.Try(Timestamp.valueOf(LocalDate.parse(t, DateTimeFormatter.BASIC_ISO_DATE).atStartOfDay())).getOrElse(null)
      case _ => t
    }
  }
}

/** The header of a dBASE table: its record count, record length and fields. */
private[shp] case class DbfHeader(records: Int, recordLength: Int, fields: Seq[DbfField])

private[shp] object DbfHeader {

  /** Reads the header from the start of `in`, leaving `in` at the first record. */
  def read(in: DataInputStream): DbfHeader = {
    val fixed = new Array[Byte](32)
    in.readFully(fixed)
    val b = ByteBuffer.wrap(fixed).order(ByteOrder.LITTLE_ENDIAN)
    val records = b.getInt(4)
    val headerLength = b.getShort(8) & 0xffff
    val recordLength = b.getShort(10) & 0xffff
    val fields = Seq.newBuilder[DbfField]
    var read = 32
    var done = false
    while (!done) {
      val first = in.readUnsignedByte()
      read += 1
      if (first == 0x0d) done = true
      else {
        val rest = new Array[Byte](31)
        in.readFully(rest)
        read += 31
        val d = Array(first.toByte) ++ rest
        val name = new String(d, 0, 11, StandardCharsets.ISO_8859_1).takeWhile(_ != '\u0000').trim
        fields += DbfField(name, d(11).toChar.toUpper, d(16) & 0xff, d(17) & 0xff)
      }
    }
    if (headerLength > read) in.skipBytes(headerLength - read)
    DbfHeader(records, recordLength, fields.result())
  }
}

/**
 * Reads a shapefile's features in order: `open`, then `next` until false, reading each one's
 * values (`getAttributes`) and shape (`getGeometry`). Deleted records are skipped.
 */
class ShapefileFeatureReader(val shapefile: Shapefile) extends java.io.Closeable {

  private var shp: DataInputStream = _
  private var dbf: DataInputStream = _
  private var header: DbfHeader = _
  private var remaining = 0
  private var attributes: Array[AnyRef] = _
  private var geometry: Geometry = _

  def open(): Unit = {
    val fs = shapefile.fs
    shp = Shapefile.open(fs, shapefile.path)
    shp.skipBytes(100)
    dbf = Shapefile.open(fs, Shapefile.sibling(fs, shapefile.path, "dbf")
      .getOrElse(throw new java.io.FileNotFoundException(s"No .dbf file for ${shapefile.path}")))
    header = DbfHeader.read(dbf)
    remaining = header.records
  }

  /** Moves to the next feature; false after the last. */
  def next(): Boolean = {
    var found = false
    while (!found && remaining > 0) {
      remaining -= 1
      val shape = readShape()
      val record = new Array[Byte](header.recordLength)
      dbf.readFully(record)
      if (record(0) != '*'.toByte) {
        var offset = 1
        attributes = header.fields.map { f =>
          val text = new String(record, offset, f.length, StandardCharsets.ISO_8859_1)
          offset += f.length
          f.value(text)
        }.toArray
        geometry = shape
        found = true
      }
    }
    found
  }

  /** The attribute values of the current feature. */
  def getAttributes: Array[AnyRef] = attributes

  /** The shape of the current feature; null for a null shape. */
  def getGeometry: Geometry = geometry

  private def readShape(): Geometry = {
    try {
      shp.readInt()
      val length = shp.readInt() * 2
      val content = new Array[Byte](length)
      shp.readFully(content)
      if (length < 4 || ByteBuffer.wrap(content).order(ByteOrder.LITTLE_ENDIAN).getInt(0) == 0) null
      else core.OperatorImportFromESRIShape.local().execute(0, core.Geometry.Type.Unknown,
        ByteBuffer.wrap(content).order(ByteOrder.LITTLE_ENDIAN))
    } catch {
      case _: EOFException => null
    }
  }

  override def close(): Unit = {
    Seq[InputStream](shp, dbf).filter(_ != null).foreach(_.close())
  }
}
