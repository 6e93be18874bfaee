// Stand-in for the analytics engine's file system data source (com.esri.arcgis.st.io.fs).
package com.esri.arcgis.st.io.fs

import java.nio.charset.StandardCharsets

import com.esri.arcgis.gae.io.file.DelimitedFileReader
import com.esri.arcgis.gae.io.util.{HiddenPathFilter, using}
import com.esri.arcgis.st.api.io.{DataSource, DatasetDefinition, Property}
import com.esri.arcgis.st.io.fs.format.DelimitedFileFormat
import org.apache.hadoop.fs.Path
import org.apache.spark.SparkContext
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, SparkSession}

import scala.util.Try

/**
 * Datasets in the folders of a file system: each folder under the path property is a dataset of
 * delimited text files (the one file format here), read through Hadoop (the path's scheme names
 * the file system).
 */
class FileSystemDataSource(@transient val sc: SparkContext, val properties: Map[String, String]) extends DataSource {

  import FileSystemDataSource._

  private def root: Path = new Path(properties.getOrElse(PathPropertyKey, throw new IllegalArgumentException(s"Missing property '$PathPropertyKey'")))

  private def fs = root.getFileSystem(sc.hadoopConfiguration)

  override def discoverDatasetNames(): Seq[String] =
    fs.listStatus(root, HiddenPathFilter).filter(_.isDirectory).map(_.getPath.getName).toSeq.sorted

  /**
   * The delimited files of the folder `name`: the delimiter given (else `,`, or a tab for `.tsv`),
   * the field names given (else the first record's, which is then a header), each field's type
   * (`long`, `double` or `string`) from the first 20 records.
   */
  override def discoverDatasetDefinition(name: String, properties: Map[String, String]): DatasetDefinition = {
    val file = fs.listStatus(new Path(root, name), HiddenPathFilter).filter(_.isFile).map(_.getPath).sortBy(_.getName).headOption
      .getOrElse(throw new IllegalArgumentException(s"Dataset '$name' has no files"))
    val delimiter = properties.get(DelimitedFileFormat.property.fieldDelimiter.name).filter(_.nonEmpty).map(_.head)
      .getOrElse(if (file.getName.toLowerCase.endsWith(".tsv")) '\t' else ',')
    val records = using(fs.open(file)) { in =>
      val reader = new DelimitedFileReader(in, delimiter, '\n', false, 0L, None, StandardCharsets.UTF_8, Some('"'))
      Iterator.continually(reader.readNext()).takeWhile(identity).map(_ => reader.collect).take(21).toList
    }
    val givenNames = properties.get(Property.FieldNamesPropertyKey).filter(_.nonEmpty).map(_.split(",").toSeq)
    val (names, rows) = givenNames.map(n => (n, records)).getOrElse((records.headOption.getOrElse(Nil), records.drop(1)))
    val types = names.indices.map { i =>
      val values = rows.flatMap(_.lift(i)).filter(_.trim.nonEmpty)
      if (values.nonEmpty && values.forall(v => Try(v.trim.toLong).isSuccess)) "long"
      else if (values.nonEmpty && values.forall(v => Try(v.trim.toDouble).isSuccess)) "double"
      else "string"
    }
    DatasetDefinition(name, properties ++ Map(
      Property.FileFormatNamePropertyKey -> DelimitedFileFormat.Name,
      DelimitedFileFormat.property.fieldDelimiter.name -> delimiter.toString,
      DelimitedFileFormat.property.hasHeaderRow.name -> givenNames.isEmpty.toString)).fieldNames(names).fieldTypes(types)
  }

  /** The rows of the dataset's delimited files, with the definition's field names and types. */
  override def load(definition: DatasetDefinition): DataFrame = {
    val format = definition.properties.getOrElse(Property.FileFormatNamePropertyKey, DelimitedFileFormat.Name)
    if (format != DelimitedFileFormat.Name) throw new UnsupportedOperationException(s"Unsupported file format '$format'")
    val schema = StructType(definition.fieldNames.zip(definition.fieldTypes).map { case (n, t) => StructField(n, sparkType(t)) })
    val p = definition.properties
    SparkSession.builder().config(sc.getConf).getOrCreate().read
      .option("sep", p.getOrElse(DelimitedFileFormat.property.fieldDelimiter.name, ","))
      .option("header", p.getOrElse(DelimitedFileFormat.property.hasHeaderRow.name, "true"))
      .option("quote", p.getOrElse(DelimitedFileFormat.property.quoteChar.name, "\""))
      .option("encoding", p.getOrElse(DelimitedFileFormat.property.encoding.name, "UTF-8"))
      .schema(schema).csv(new Path(root, definition.name).toString)
  }
}

object FileSystemDataSource {

  /** The root folder of the datasets. */
  val PathPropertyKey = "path"

  /** The name of the file system kind (a file system source provider's name). */
  val FileSystemPropertyKey = "filesystem"

  private def sparkType(fieldType: String): DataType = fieldType match {
    case "string" => StringType
    case "byte" | "short" => ShortType
    case "int" | "integer" => IntegerType
    case "long" => LongType
    case "float" => FloatType
    case "double" => DoubleType
    case "binary" => BinaryType
    case "date" => TimestampType
    case other => throw new IllegalArgumentException(s"Invalid field type: $other")
  }
}
