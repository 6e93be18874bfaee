/*
 * Builds file-share data stores over a Hadoop FileSystem and loads their datasets as RDDs. The
 * factories turn either a JSON connection string or a cloud store's file system into an absolute
 * root path, check that it exists and is a directory, and only then construct the store. The store
 * treats each non-hidden subdirectory of the root as a dataset and delegates metadata discovery to
 * FileMetadataDiscovery. Once the caller has checked that a dataset exists, the store reads it as
 * a delimited file or a shapefile, according to JSON format properties held in the metadata.
 */
package com.esri.arcgis.gae.ags.datastore.manifest

import java.io.IOException

import com.esri.arcgis.gae.GAContext
import com.esri.arcgis.gae.ags.Messages
import com.esri.arcgis.gae.ags.datastore.DataStoreManifestMissingField
import com.esri.arcgis.gae.ags.datastore.cloud.CloudStore
import com.esri.arcgis.gae.ags.datastore.manifest.FileShareDataStore.FormatProperties
import com.esri.arcgis.gae.fs.WindowsSafeLocalFileSystem
import com.esri.arcgis.gae.io.file.{DelimitedFileRDD, ShapefileRDD}
import com.esri.arcgis.gae.io.util.HiddenPathFilter
import com.esri.arcgis.gae.rdd.FeatureMetadata
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.hadoop.util.Shell
import org.apache.spark.sql.types.StructType
import org.json4s._
import org.json4s.jackson.JsonMethods._

import scala.util.{Failure, Success, Try}

object FileShareDataStore {

  class Factory extends ManifestDataStoreFactory {

    /**
     * On Windows the configuration is extended before any file system is resolved from it. Try
     * turns the thrown root-path messages (invalid, not absolute, not found, not a directory) into
     * a Failure.
     */
    def getDataStoreFromPath(dataStoreRootPath: String, loadContext: DataStoreLoadContext): Try[ManifestDataStore] = {
      val hadoopConfiguration = new Configuration()
      if (Shell.WINDOWS) {
        WindowsSafeLocalFileSystem.addToConfiguration(hadoopConfiguration)
      }
      Try {
        FileShareDataStore.getDataStoreFromPath(hadoopConfiguration, dataStoreRootPath, loadContext)
      }
    }

    def getDataStore(connectionString: String, loadContext: DataStoreLoadContext): Try[ManifestDataStore] = {
      // A connection string that is not valid JSON, or has no string path, fails here and never
      // reaches root-path validation.
      extractPath(connectionString) match {
        case Success(path) => getDataStoreFromPath(path, loadContext)
        case Failure(e) => Failure(e)
      }
    }
  }

  /**
   * The connection string is ignored. The root always comes from cloudStore.fileSystemRoot, on
   * cloudStore.fileSystem.
   */
  class FactoryFromCloudStore(cloudStore: com.esri.arcgis.gae.ags.datastore.cloud.CloudStore) extends ManifestDataStoreFactory {

    def getDataStore(connectionString: String, loadContext: DataStoreLoadContext): Try[ManifestDataStore] = Try {
      FileShareDataStore.getDataStoreFromPath(cloudStore.fileSystem, cloudStore.fileSystemRoot, loadContext)
    }
  }

  object Hints {
    val fieldNames = "fieldNames"
    val fieldDelimiter = "delimiter"
    val quoteChar = "quoteChar"
    val encoding = "encoding"
  }

  /**
   * json4s fills these fields from keys of the same names. The `type` field is backquoted because
   * type is a Scala keyword. Of fieldDelimiter, recordTerminator and quoteChar, only the first
   * character is used when loading.
   */
  case class FormatProperties(`type`: String, extension: String, fieldDelimiter: Option[String] = None,
                              recordTerminator: Option[String] = None, quoteChar: Option[String] = None,
                              hasHeaderRow: Option[Boolean] = None, encoding: Option[String] = None)

  /**
   * For example, {"path": "/data/share"} gives Success("/data/share"). Unparseable JSON returns
   * early with AGS_INTERNAL_ERROR. A missing or non-string path, such as {"path": 5}, gives
   * DataStoreManifestMissingField("path").
   */
  private def extractPath(connectionString: String): Try[String] = {
    val path = Try(parse(connectionString)) match {
      case Success(itemInfo) => itemInfo \ "path"
      case Failure(e) => return Messages.AGS_INTERNAL_ERROR("Connection string is not valid JSON").asFailure(e)
    }
    path match {
      case x: JString => Success(x.s)
      case _ => Failure(new DataStoreManifestMissingField("path"))
    }
  }

  /**
   * A relative string such as "data/share" throws BDFS_ROOT_PATH_NOT_ABSOLUTE. A string that Path
   * itself rejects, such as an empty one, throws BDFS_ROOT_PATH_INVALID. Callers wrap this method
   * in Try.
   */
  private def getHadoopRootPath(pathString: String): Path = {
    Try(new Path(pathString)) match {
      case Success(rootPath) if rootPath.isAbsolute => rootPath
      case Success(rootPath) =>
        throw Messages("BDFS_ROOT_PATH_NOT_ABSOLUTE", Seq(rootPath)).asException
      case Failure(_) =>
        throw Messages("BDFS_ROOT_PATH_INVALID", Seq(pathString)).asException
    }
  }

  private def getDataStoreFromPath(fs: FileSystem, dataStoreRootPath: String, loadContext: DataStoreLoadContext): ManifestDataStore = {
    val rootPath = getHadoopRootPath(dataStoreRootPath)
    getDataStoreFromPath(fs, rootPath, loadContext)
  }

  private def getDataStoreFromPath(hadoopConfiguration: Configuration, dataStoreRootPath: String, loadContext: DataStoreLoadContext): ManifestDataStore = {
    val rootPath = getHadoopRootPath(dataStoreRootPath)
    val fs = rootPath.getFileSystem(hadoopConfiguration)
    getDataStoreFromPath(fs, rootPath, loadContext)
  }

  private def getDataStoreFromPath(fs: FileSystem, hadoopPath: Path, loadContext: DataStoreLoadContext): ManifestDataStore = {
    // Existence is checked first, so a missing root reports not-found rather than not-a-directory.
    if (!fs.exists(hadoopPath)) {
      throw Messages("BDFS_ROOT_PATH_NOT_FOUND", Seq(hadoopPath)).asException
    }
    if (!fs.isDirectory(hadoopPath)) {
      throw Messages("BDFS_ROOT_NOT_DIRECTORY", Seq(hadoopPath)).asException
    }
    new FileShareDataStore(fs, hadoopPath, loadContext)
  }

}

/**
  * Defines a data store based on a file share.
  *
  * @param fs Hadoop file system.
  * @param rootPath Search root path.
  * @param loadContext Context for loading datasets.
  */
class FileShareDataStore(fs: FileSystem, rootPath: Path, loadContext: DataStoreLoadContext)
  extends ManifestDataStore {

  /**
   * Resolves to root joined with datasetName; for example, root /data and name trips give
   * /data/trips.
   */
  private def resolvePath(datasetName: String, datasetMetadata: DatasetMetadata): Path = {
    new Path(rootPath, datasetName)
  }

  def discoverDatasets(): Seq[String] = {
    // Only non-hidden directories count as datasets. Their bare names are returned, not full
    // paths. A root that cannot be listed throws, so the caller sees the failure.
    fs.listStatus(rootPath, HiddenPathFilter)
      .filter(_.isDirectory)
      .map(_.getPath.getName)
  }

  def discoverDatasetMetadata(datasetName: String, formatHints: Map[String, String]): Try[DatasetMetadata] = {
    // Joins the path the same way resolvePath does, and builds a fresh discovery object on the
    // same file system for each call.
    val datasetPath = new Path(rootPath, datasetName)
    new FileMetadataDiscovery(fs).discoverMetadata(datasetPath, formatHints)
  }

  override def datasetExists(datasetName: String, datasetMetadata: DatasetMetadata): Boolean = {
    val hadoopPath = resolvePath(datasetName, datasetMetadata)
    fs.exists(hadoopPath)
  }

  /**
    * This method assumes that [[datasetExists]] has already been called to verify the existence of the dataset path.
    */
  override def loadDataset(datasetName: String, datasetMetadata: DatasetMetadata): Try[Any] = {
    // Everything runs inside Try, so JSON errors, missing manifest fields and unsupported types
    // all come back as a Failure.
    Try {
      implicit val ga: GAContext = loadContext.gaContext
      implicit val formats = DefaultFormats
      val path = resolvePath(datasetName, datasetMetadata).toString
      // formatProperties holds a JSON string. If it is absent, loading fails with
      // IllegalArgumentException.
      val formatProperties = datasetMetadata.formatProperties.map(parse(_).extract[FormatProperties])
        .getOrElse(throw new IllegalArgumentException("Missing format properties"))
      formatProperties.`type` match {
        case "delimited" =>
          val fieldDelimiter = formatProperties.fieldDelimiter.getOrElse {
            throw new DataStoreManifestMissingField("format.fieldDelimiter")
          }
          val recordTerminator = formatProperties.recordTerminator.getOrElse {
            throw new DataStoreManifestMissingField("format.recordTerminator")
          }
          val quoteChar = formatProperties.quoteChar
          val hasHeaderRow = formatProperties.hasHeaderRow.getOrElse {
            throw new DataStoreManifestMissingField("format.hasHeaderRow")
          }
          // The schema follows the order of the fields in the manifest.
          val featureMetadata = new FeatureMetadata(StructType(datasetMetadata.fields.map(_.toSparkField)))
          // Only the first characters are passed, so a delimiter of "," becomes ','. Encoding
          // defaults to UTF-8, and the quote character stays optional.
          new DelimitedFileRDD(ga, fs.getConf, path, featureMetadata, fieldDelimiter(0), recordTerminator(0),
            hasHeaderRow, formatProperties.encoding.getOrElse("UTF-8"), quoteChar.map(_.head))
        case "shapefile" =>
          // Only the path and configuration are passed, so the manifest's fields and other format
          // options play no part here.
          new ShapefileRDD(ga, fs.getConf, path)
        // Matching is exact, so any other value, including "Delimited", fails with IOException.
        case fileType => throw new IOException(s"Unsupported dataset file type: $fileType")
      }
    }
  }

  override def validateDatasetMetadata(datasetName: String, datasetMetadata: DatasetMetadata): Try[DatasetMetadata] = {
    // Any metadata is accepted unchanged.
    Success(datasetMetadata)
  }

  /**
   * The root path is shown as the store's text form.
   */
  override def toString(): String = rootPath.toString
}
