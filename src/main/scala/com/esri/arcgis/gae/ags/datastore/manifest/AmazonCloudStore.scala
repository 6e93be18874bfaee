package com.esri.arcgis.gae.ags.datastore.manifest

import java.net.URI

import com.esri.arcgis.gae.ags.datastore.manifest.CloudStore.Provider
import com.esri.arcgis.gae.ags.{Cryptographer, DataItem, DataItemType, Messages}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.FileSystem
import org.apache.hadoop.util.ReflectionUtils
import org.json4s.{DefaultFormats, jvalue2extractable, string2JsonInput}
import org.json4s.jackson.JsonMethods.parse

import scala.util.{Failure, Success, Try}

/**
  * Amazon S3 cloud store.
  *
  * @param accessKeyId AWS access key ID.
  * @param secretAccessKey AWS secret access key.
  * @param objectStore Bucket name.
  */
class AmazonCloudStore(accessKeyId: String, secretAccessKey: String, objectStore: String) extends CloudStore {

  def provider: Provider.Amazon.type = Provider.Amazon

  def fileSystem: FileSystem = {
    // Passing false skips Hadoop's default resource files, so only the keys set in configure apply
    // to this instance.
    val conf = new Configuration(false)
    configure(conf)
    // The class lookup reads fs.s3a.impl, so configure must run before this call.
    val fsClass = FileSystem.getFileSystemClass("s3a", conf)
    val fs = ReflectionUtils.newInstance(fsClass, conf).asInstanceOf[FileSystem]
    fs.initialize(new URI(s"s3a://$objectStore"), conf)
    fs
  }

  def fileSystemScheme: String = "s3a"

  def configure(conf: Configuration): Unit = {
    conf.set("fs.s3a.impl", "org.apache.hadoop.fs.s3a.S3AFileSystem")
    conf.set("fs.s3a.access.key", accessKeyId)
    conf.set("fs.s3a.secret.key", secretAccessKey)
  }
}

object AmazonCloudStore {
  private implicit val formats = DefaultFormats
  // DataItem info
  private case class DataItemInfo(connectionString: String, objectStore: Option[String], tableStore: Option[String])
  // DataItem.connectionString
  private case class DataItemConnectionString(accessKeyId: String, secretAccessKey: String)

  /**
    * Returns a new AmazonCloudStore instance.
    *
    * @param dataItem Cloud store data item.
    * @param cryptographer Cryptographer.
    * @return Failure if data item is not valid, Success otherwise.
    */
  def apply(dataItem: DataItem, cryptographer: Cryptographer): Try[AmazonCloudStore] = {
    Try {
      require(dataItem.`type` == DataItemType.CloudStore)
      // A missing provider (None) fails this check too; Try turns any failed require into a
      // Failure.
      require(dataItem.provider.contains("Amazon"))

      // Extract stuff from DataItem.info
      val info = Try(dataItem.info.get.extract[DataItemInfo]) match {
        case Success(x) => x
        case Failure(e) => throw Messages("CLOUD_STORE_ITEM_INFO_INVALID").asException(e)
      }
      // Extract stuff from DataItem.info.connectionString
      val connection = Try(parse(cryptographer.decryptWithPrefix(info.connectionString)).extract[DataItemConnectionString]) match {
        case Success(x) => x
        case Failure(e) => throw Messages("CLOUD_STORE_ITEM_INFO_INVALID").asException(e)
      }
      // Validate bucket (object store)
      if (info.objectStore.isEmpty) throw Messages("DATA_ITEM_MISSING_PROPERTY", Map("propertyName" -> "objectStore")).asException()
      new AmazonCloudStore(connection.accessKeyId, connection.secretAccessKey, info.objectStore.get)
    }
  }
}
