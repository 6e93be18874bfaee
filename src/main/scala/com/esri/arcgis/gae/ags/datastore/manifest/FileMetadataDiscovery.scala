/*
 * Inspects a dataset path on a Hadoop file system and infers its format, field schema and read
 * settings as a DatasetMetadata. discoverMetadata lists non-hidden files recursively and chooses a
 * format by extension. It then hands one matching file to either the shapefile routine or the
 * delimited-text routine. The delimited routine settles the delimiter, quote character and
 * charset, samples up to 20 records and passes them to discoverSchema, which detects a header and
 * types each column. Format settings are serialized to JSON inside the metadata, and any exception
 * in discoverMetadata becomes a Failure.
 */
package com.esri.arcgis.gae.ags.datastore.manifest

import java.nio.charset.{Charset, StandardCharsets}
import javax.activation.MimetypesFileTypeMap

import com.esri.arcgis.gae.ags.datastore.manifest.FileShareDataStore.{FormatProperties, Hints}
import com.esri.arcgis.gae.io.file.{DelimitedFileReader, FileUtil}
import com.esri.arcgis.gae.io.shp.Shapefile
import com.esri.arcgis.gae.io.util.{HiddenPathFilter, using}
import com.esri.arcgis.gae.l10n.LocalizableLogger
import org.apache.commons.io.FilenameUtils
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileStatus, FileSystem, Path}
import org.json4s.DefaultFormats
import org.json4s.jackson.Serialization

import scala.collection.mutable
import scala.util.{Success, Try}

class FileMetadataDiscovery(fs: FileSystem) {

  /**
   * Built only when the MIME fallback branch is reached.
   */
  private lazy val mimeTypeDiscovery = new MimetypesFileTypeMap

  private val log = LocalizableLogger.forClass[FileMetadataDiscovery]
  private implicit val formats = DefaultFormats

  private val conf = fs.getConf

  /**
   * Extensions come from only the first 20 files, and the order of checks sets precedence: a
   * folder holding both .shp and .csv files is read as a shapefile. Exceptions, including a None
   * from getOneFile, surface as Failure.
   */
  def discoverMetadata(path: Path, formatHints: Map[String, String]): Try[DatasetMetadata] = {
    Try {
      log.debug(s"Attempting to discover metadata for '$path'")
      val candidate = path
      val extensions = getAllFileExtensions(fs, candidate)
      val metadata = {
        if (extensions.contains("shp")) {
          // getOneFile scans the same listing without the 20-file limit, so a file with this
          // extension is expected to be found.
          val file = getOneFile(fs, candidate, "shp").get
          discoverShapefileManifest(conf, file, candidate.getName)
        } else if (extensions.contains("csv")) {
          val file = getOneFile(fs, candidate, "csv").get
          discoverDelimitedManifest(conf, file, candidate.getName, formatHints)
        } else if (extensions.contains("tsv")) {
          val file = getOneFile(fs, candidate, "tsv").get
          discoverDelimitedManifest(conf, file, candidate.getName, formatHints)
        } else if (extensions.contains("")) {
          val file = getOneFile(fs, candidate, "").get
          discoverDelimitedManifest(conf, file, candidate.getName, formatHints)
        } else if (extensions.size == 1) {
          val extension = extensions.head
          val mimeType = mimeTypeDiscovery.getContentType("." + extension)
          log.debug(s"Found candidate file in $path with extension '.$extension' ($mimeType)")
          if (mimeType.startsWith("text/")) {
            val file = getOneFile(fs, candidate, extensions.head).get
            discoverDelimitedManifest(conf, file, candidate.getName, formatHints)
          } else {
            throw new UnsupportedOperationException("Failed to determine file format")
          }
        } else {
          throw new UnsupportedOperationException("Failed to determine file format")
        }
      }
      metadata
    }
  }

  def discoverShapefileManifest(conf: Configuration, path: Path, name: String) = {
    val shapefile = Shapefile.get(path.getFileSystem(conf), path)
    val sparkFields = FileUtil.getShapefileSchema(shapefile)

    val fields = sparkFields map { f =>
      DatasetField(f.name, DatasetFieldType(f.dataType))
    }

    // read the attributes of the first 20 features
    var sample = mutable.Buffer[Seq[AnyRef]]()
    // using closes the reader, and the loop stops after 20 features or at the end of the file.
    using( shapefile.createFeatureReader() ) { sampleReader =>
      sampleReader.open()
      var i = 0
      while (i < 20 && sampleReader.next()) {
        sample += sampleReader.getAttributes.toSeq
        i = i + 1
      }
    }

    val formatInfo = FormatProperties(`type` = "shapefile", extension = "shp")

    // An unreadable spatial reference yields None instead of failing discovery.
    val geometryInfo = DatasetGeometryInfo(shapefile.readGeometryType(), Try(shapefile.readSpatialReference()).toOption)
    new DatasetMetadata(fields, Some(geometryInfo), None, Some(Serialization.write(formatInfo)))
  }

  def discoverDelimitedManifest(conf: Configuration, path: Path, name: String, formatHints: Map[String, String]) = {
    val fs = path.getFileSystem(conf)
    val extension = FilenameUtils.getExtension(path.getName).toLowerCase

    // The placeholder delimiter is replaced in every branch below or discovery throws.
    var recordTerminator = '\n'
    var fieldDelimiter = '\0'
    var quoteChar: Option[Char] = None

    // Only the first character of a hint counts, so a hint of "||" gives '|'; empty hints are
    // ignored.
    val hintedDelimiter = formatHints.get(Hints.fieldDelimiter).filter(_.nonEmpty).map(_.head)
    val hintedQuoteChar = formatHints.get(Hints.quoteChar).filter(_.nonEmpty).map(_.head)
    // An unknown encoding name falls back to UTF-8 instead of failing.
    val charset = formatHints.get(Hints.encoding) match {
      case Some(userEncoding) =>
        log.debug(s"Attempting to use user hinted character encoding '$userEncoding'")
        Try { Charset.forName(userEncoding) } match {
          case Success(x) => x
          case _ =>
            log.debug("Failed to create user hinted encoding")
            StandardCharsets.UTF_8
        }
      case _ => StandardCharsets.UTF_8
    }

    // For csv and tsv the extension fixes the delimiter and any delimiter hint is ignored. Other
    // extensions use the hinted delimiter first, then discoverDelimiter, and get no quote
    // character unless one is hinted.
    extension match {
      case "csv" =>
        fieldDelimiter = ','
        recordTerminator = '\n'
        quoteChar = hintedQuoteChar.orElse(Some('"'))
      case "tsv" =>
        fieldDelimiter = '\t'
        recordTerminator = '\n'
        quoteChar = hintedQuoteChar.orElse(Some('"'))
      case _ =>
        recordTerminator = '\n'
        log.debug(s"Attempting to discover field delimiter for '$extension' extension using '\\n' as record terminator")
        fieldDelimiter = hintedDelimiter.orElse(discoverDelimiter(fs, path, recordTerminator, charset))
          .getOrElse(throw new UnsupportedOperationException("Could not determine field delimiter"))
        quoteChar = hintedQuoteChar
    }

    var sample: Seq[Seq[String]] = null
    using(fs.open(path)) { is =>
      val sampleReader = new DelimitedFileReader(is, fieldDelimiter, recordTerminator, hasFieldNamesInFirstRow = false, 0L, None, charset, quoteChar)
      // Each readNext positions the reader on the next record before its collect.
      sample = Iterator.continually(sampleReader.readNext()).takeWhile(identity).map(_ => sampleReader.collect).take(20).toList
    }
    // The sample is read without header handling, so discoverSchema decides whether its first row
    // is a header.
    val (schema, hasHeaderRow) = discoverSchema(sample, formatHints)

    val formatInfo = FormatProperties(
      `type` = "delimited",
      extension = extension,
      fieldDelimiter = Some(fieldDelimiter.toString),
      recordTerminator = Some(recordTerminator.toString),
      quoteChar = quoteChar.map(_.toString),
      hasHeaderRow = Some(hasHeaderRow),
      encoding = Some(charset.name()))

    new DatasetMetadata(schema, None, None, Some(Serialization.write(formatInfo)))
  }

  /**
    * Finds a field delimiter by reading a sample of the file with each candidate delimiter.
    * @return Either a single character, or nothing if a field delimiter could not be found.
    */
  def discoverDelimiter(fs: FileSystem, path: Path, recordTerminator: Char, charset: Charset): Option[Char] = {
    // Each candidate reopens the file and is kept only if every sampled record has the same field
    // count above one. For example, three pipe-separated columns give ('|', 3), while commas
    // inside fields give varying counts and are rejected.
    val candidateDelimiters = Seq('|', ',', '\t', ';').flatMap { candidateDelimiter =>
      using(fs.open(path)) { is =>
        val sampleReader = new DelimitedFileReader(is, candidateDelimiter, recordTerminator, hasFieldNamesInFirstRow = false, 0L, None, charset, None)
        val sample = Iterator.continually(sampleReader.readNext()).takeWhile(identity).map(_ => sampleReader.collect).take(20).toSeq
        val lengths = sample.map(_.length).distinct
        if (lengths.length == 1 && lengths.head > 1)
          Seq((candidateDelimiter, lengths.head))
        else
          Seq.empty[(Char, Int)]
      }
    }
    if (candidateDelimiters.nonEmpty)
      // The candidate with the most fields wins; on a tie maxBy keeps the earlier one in the order
      // | , tab ;.
      Some(candidateDelimiters.maxBy(_._2)._1)
    else
      None
  }

  def getAllFileExtensions(fs: FileSystem, candidate: Path) = {
    // The iterator is lazy, so take(20) stops the directory walk after 20 files.
    iterateFiles(fs, candidate, recursive = true).filter(_.isFile).take(20).map { s =>
      FilenameUtils.getExtension(s.getPath.getName).toLowerCase
    }.toSet
  }

  /**
   * Returns the first matching path in listing order, or None.
   */
  def getOneFile(fs: FileSystem, candidate: Path, ext: String) = {
    iterateFiles(fs, candidate, recursive = true).filter(_.isFile).filter { f =>
      ext == FilenameUtils.getExtension(f.getPath.getName).toLowerCase
    }.collectFirst { case fileStatus => fileStatus.getPath }
  }

  /**
   * Hidden entries are filtered out at every level; the recursive form flattens subdirectories
   * into one file stream.
   */
  def iterateFiles(fs: FileSystem, path: Path, recursive: Boolean): Iterator[FileStatus] = {
    if (recursive) {
      fs.listStatus(path, HiddenPathFilter).iterator.flatMap { status =>
        if (status.isDirectory)
          iterateFiles(fs, status.getPath, recursive = true)
        else
          Seq(status).iterator
      }
    } else {
      fs.listStatus(path, HiddenPathFilter).iterator.filter(_.isFile)
    }
  }

  def discoverSchema(sample: Seq[Seq[String]], formatHints: Map[String, String]): (Seq[DatasetField], Boolean) = {
    var columns: Seq[mutable.Buffer[String]] = Seq.empty
    var headerRow: Seq[String] = null
    var hasHeaderRow = false
    var firstRowLength = -1

    // Hinted names are split on commas without trimming and are used only if they form a valid
    // header.
    formatHints.get(Hints.fieldNames) foreach { headerHint =>
      val parsed = headerHint.split(",")
      if (isValidHeaderRow(parsed)) {
        log.debug(s"Setting header from user hint: $headerHint")
        headerRow = parsed
      } else {
        log.debug(s"The hinted header row is not valid: $headerHint")
      }
    }

    for (values <- sample) {
      // The first row fixes the column count that every later row must match.
      if (firstRowLength < 0) {
        if (isValidHeaderRow(values)) {
          if (headerRow == null) // j.i.c that it was already set from a hint
          headerRow = values
          // This is set even when hinted names were kept, so a header-like first row is still
          // treated as a header and not as data.
          hasHeaderRow = true
        }
        columns = Seq.fill(values.length)(mutable.Buffer[String]())
        firstRowLength = values.length
        // A first row that is no header is data.
        if (!hasHeaderRow) columns.zip(values).foreach { case (column, value) => column += value }
      } else if (values.length != firstRowLength) {
        throw new Exception("Found rows with varying column counts")
      } else {
        for (i <- columns.indices) {
          columns(i) += values(i)
        }
      }
    }

    // Without a header, columns are named col_1 to col_n; an empty sample leaves firstRowLength at
    // -1, so no fields are produced.
    if (headerRow == null)
      headerRow = (1 to firstRowLength).map("col_" + _)

    val discoveredTypes = columns.map(discoverFieldType)

    // zip stops at the shorter side, so a hint with fewer names than columns drops the extra
    // columns.
    headerRow.zip(discoveredTypes).map {
      case (name, dataType) => DatasetField(name, dataType)
    } -> hasHeaderRow
  }

  /**
   * A column is Int64 only if every value parses as a Long. For example, ["1", "2.5"] gives
   * Float64, and any blank value makes the column a String.
   */
  def discoverFieldType(columnValues: Seq[String]): DatasetFieldType = {
    if (columnValues.isEmpty) {
      DatasetFieldType.String
    } else if (columnValues.forall(x => Try(x.toLong).isSuccess)) {
      DatasetFieldType.Int64
    } else if (columnValues.forall(x => Try(x.toDouble).isSuccess)) {
      DatasetFieldType.Float64
    } else {
      DatasetFieldType.String
    }
  }

  /**
   * A row is a header when every value is non-blank and non-numeric and the values are unique
   * ignoring case. For example, ["id", "ID"] fails, and so does "NaN" because it parses as a
   * Double. The uniqueness check runs only after the first test passes.
   */
  def isValidHeaderRow(rowValues: Seq[String]): Boolean = {
    val allValidValues = rowValues.forall(s => s.trim.length != 0 && Try { s.toDouble }.isFailure)
    lazy val allUniqueValues = rowValues.map(_.toLowerCase).toSet.size == rowValues.length
    allValidValues && allUniqueValues
  }
}
