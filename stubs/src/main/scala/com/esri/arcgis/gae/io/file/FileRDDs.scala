// Stand-in for the analytics engine's file dataset readers (com.esri.arcgis.gae.io.file).
package com.esri.arcgis.gae.io.file

import java.io.{ObjectInputStream, ObjectOutputStream}
import java.nio.charset.Charset
import java.sql.Timestamp

import com.esri.arcgis.gae.GAContext
import com.esri.arcgis.gae.io.shp.Shapefile
import com.esri.arcgis.gae.io.util.HiddenPathFilter
import com.esri.arcgis.gae.rdd.{FeatureMetadata, FeatureRDD}
import com.esri.arcgis.st.Feature
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileStatus, Path}
import org.apache.spark.sql.types._
import org.apache.spark.{Partition, TaskContext}

import scala.util.Try

/**
 * The records of the delimited text files at `path` (a file or a folder) as features with the
 * attributes of `metadata`: fields split at `fieldDelimiter`, records at `recordTerminator`,
 * optionally quoted with `quoteChar`, in `encoding`, the first record of each file skipped when
 * `hasHeaderRow`. Values are read as the metadata's column types (blank or unreadable: null);
 * features get no geometry or time. Large files are read in parts.
 */
class DelimitedFileRDD(ga: GAContext,
                       @transient val hadoopConf: Configuration,
                       val path: String,
                       val metadata: FeatureMetadata,
                       val fieldDelimiter: Char,
                       val recordTerminator: Char,
                       val hasHeaderRow: Boolean,
                       val encoding: String,
                       val quoteChar: Option[Char]) extends FeatureRDD(ga, Nil) {

  private val shippedConf = new FileRDDs.SerializableConfiguration(hadoopConf)

  override protected def getPartitions: Array[Partition] = {
    val files = FileRDDs.listFiles(hadoopConf, new Path(path), _ => true)
    val splits = files.flatMap { f =>
      val starts = 0L until math.max(f.getLen, 1L) by FileRDDs.SplitSize
      starts.map { s =>
        val end = if (s + FileRDDs.SplitSize >= f.getLen) None else Some(s + FileRDDs.SplitSize)
        (f.getPath.toString, s, end)
      }
    }
    splits.zipWithIndex.map { case ((file, start, end), i) => FileRDDs.FilePartition(i, file, start, end): Partition }.toArray
  }

  override def compute(split: Partition, context: TaskContext): Iterator[Feature] = {
    val part = split.asInstanceOf[FileRDDs.FilePartition]
    val file = new Path(part.file)
    val in = file.getFileSystem(shippedConf.value).open(file)
    context.addTaskCompletionListener[Unit](_ => in.close())
    val reader = new DelimitedFileReader(in, fieldDelimiter, recordTerminator, hasHeaderRow, part.start, part.end,
      Charset.forName(encoding), quoteChar)
    val types = metadata.schema.fields.map(_.dataType)
    Iterator.continually(reader.readNext()).takeWhile(identity).map { _ =>
      val values = reader.collect
      val attributes = types.indices.map(i => if (i < values.length) FileRDDs.value(values(i), types(i)) else null).toArray[Any]
      new Feature(attributes, null, null)
    }
  }
}

/**
 * The features of the shapefiles at `path` (a `.shp` file or a folder of them), one part per
 * file: the attributes of the `.dbf`, the shapes, no time.
 */
class ShapefileRDD(ga: GAContext, @transient val hadoopConf: Configuration, val path: String) extends FeatureRDD(ga, Nil) {

  private val shippedConf = new FileRDDs.SerializableConfiguration(hadoopConf)

  @transient private lazy val files: Seq[FileStatus] =
    FileRDDs.listFiles(hadoopConf, new Path(path), _.getName.toLowerCase.endsWith(".shp"))

  /** The attributes of the `.dbf`, the shape type and the `.prj` spatial reference of the first file. */
  override lazy val metadata: FeatureMetadata = {
    val first = files.headOption.getOrElse(throw new java.io.FileNotFoundException(s"No shapefile at $path")).getPath
    val shapefile = Shapefile.get(first.getFileSystem(hadoopConf), first)
    FeatureMetadata(StructType(shapefile.readSchema()), Try(shapefile.readSpatialReference()).toOption,
      Some(shapefile.readGeometryType()))
  }

  override protected def getPartitions: Array[Partition] =
    files.zipWithIndex.map { case (f, i) => FileRDDs.FilePartition(i, f.getPath.toString, 0L, None): Partition }.toArray

  override def compute(split: Partition, context: TaskContext): Iterator[Feature] = {
    val file = new Path(split.asInstanceOf[FileRDDs.FilePartition].file)
    val reader = Shapefile.get(file.getFileSystem(shippedConf.value), file).createFeatureReader()
    context.addTaskCompletionListener[Unit](_ => reader.close())
    reader.open()
    Iterator.continually(reader.next()).takeWhile(identity).map { _ =>
      new Feature(reader.getAttributes.map(a => a: Any), reader.getGeometry, null)
    }
  }
}

/** Helpers of the file readers. */
private[file] object FileRDDs {

  /** The most bytes of a delimited file one part reads. */
  val SplitSize: Long = 32L * 1024 * 1024

  /** A part of a file: records starting from byte `start` up to `end` (to the end when None). */
  case class FilePartition(index: Int, file: String, start: Long, end: Option[Long]) extends Partition

  /** A Hadoop configuration that Spark can ship to its tasks. */
  class SerializableConfiguration(@transient var value: Configuration) extends Serializable {
    private def writeObject(out: ObjectOutputStream): Unit = {
      out.defaultWriteObject()
      value.write(out)
    }

    private def readObject(in: ObjectInputStream): Unit = {
      in.defaultReadObject()
      value = new Configuration(false)
      value.readFields(in)
    }
  }

  /** The files at `path` (the file itself, or the files under the folder) passing `accept`, hidden ones left out, sorted by path. */
  def listFiles(conf: Configuration, path: Path, accept: Path => Boolean): Seq[FileStatus] = {
    val fs = path.getFileSystem(conf)
    def list(p: Path): Seq[FileStatus] = fs.listStatus(p, HiddenPathFilter).toSeq.flatMap { s =>
      if (s.isDirectory) list(s.getPath) else if (accept(s.getPath)) Seq(s) else Nil
    }
    val status = fs.getFileStatus(path)
    (if (status.isDirectory) list(path) else Seq(status)).sortBy(_.getPath.toString)
  }

  /** The value of a field's text as a column of type `t`; null when blank or unreadable (text stays text). */
  def value(text: String, t: DataType): Any = {
    val s = text.trim
    t match {
      case StringType => text
      case _ if s.isEmpty => null
      case ByteType => Try(s.toByte).getOrElse(null)
      case ShortType => Try(s.toShort).getOrElse(null)
      case IntegerType => Try(s.toInt).getOrElse(null)
      case LongType => Try(s.toLong).getOrElse(null)
      case FloatType => Try(s.toFloat).getOrElse(null)
      case DoubleType => Try(s.toDouble).getOrElse(null)
      case TimestampType | DateType => Try(new Timestamp(s.toLong)).orElse(Try(Timestamp.valueOf(s))).getOrElse(null)
      case _ => text
    }
  }
}
