/*
 * Builds an Azure blob storage cloud store from a data item and exposes the same credentials as a
 * flat property map. The companion's apply checks the item's type and provider, extracts its info
 * JSON, then parses the connection string inside it as a second JSON document holding account
 * name, key and endpoint. Any failure, including a failed require, comes back as a Failure from
 * the outer Try rather than escaping as an exception.
 */
package com.esri.arcgis.gae.ags.datastore.cloud

import com.esri.arcgis.gae.ags.{DataItem, DataItemType, Messages}
import com.esri.arcgis.gae.ags.datastore.cloud.CloudStore.Provider
import com.esri.arcgis.st.io.fs.FileSystemDataSource
import com.esri.arcgis.st.io.fs.source.AzureBlobStoreSource
import org.json4s.{DefaultFormats, jvalue2extractable, string2JsonInput}
import org.json4s.jackson.JsonMethods.parse

import scala.collection.mutable
import scala.util.{Failure, Success, Try}

/**
 * The four constructor arguments go both into the AzureBlobStoreSource handed to CloudStore and,
 * unchanged, into fileSystemProperties.
 */
class AzureCloudStore(accountName: String,
                      accountKey: String,
                      accountEndPoint: String,
                      objectStore: String)
  extends CloudStore(new AzureBlobStoreSource(accountName, accountKey, accountEndPoint, objectStore)) {

  override def provider: Provider = {
    Provider.Azure
  }

  /**
   * Returns five entries: the file system key mapped to the Azure provider name, plus one entry
   * per constructor argument. The mutable map is only a builder, and toMap returns an immutable
   * Map.
   */
  override def fileSystemProperties: Map[String, String] = {
    val props = mutable.HashMap[String, String]()
    props.update(FileSystemDataSource.FileSystemPropertyKey, new AzureBlobStoreSource.Provider().name)
    props.update(AzureBlobStoreSource.property.accountName.name, accountName)
    props.update(AzureBlobStoreSource.property.accountKey.name, accountKey)
    props.update(AzureBlobStoreSource.property.accountEndPoint.name, accountEndPoint)
    props.update(AzureBlobStoreSource.property.objectStore.name, objectStore)
    props.toMap
  }
}

object AzureCloudStore extends CloudStore.Factory {

  /**
   * The extract calls below need these implicit formats, which match JSON fields to case-class
   * fields by name.
   */
  private implicit val formats = DefaultFormats

  private case class DataItemInfo(connectionString: String,
                                  objectStore: Option[String],
                                  tableStore: Option[String])

  private case class DataItemConnectionString(accountKey: String,
                                              accountName: String,
                                              accountEndpoint: String)

  def apply(dataItem: DataItem): Try[AzureCloudStore] = {
    Try {
      require(dataItem.`type` == DataItemType.CloudStore)
      // Passes only when a provider is present and maps to Azure, so None or an unrecognised name
      // fails.
      require(dataItem.provider.flatMap(value => CloudStore.Provider(value)).contains(CloudStore.Provider.Azure))
      // A missing info makes get throw, and the inner Try reports that the same way as badly
      // shaped JSON.
      val info = Try(dataItem.info.get.extract[DataItemInfo]) match {
        case Success(res) => res
        case Failure(e) =>
          throw Messages("CLOUD_STORE_ITEM_INFO_INVALID").asException(e)
      }
      // the connection string is itself a JSON document holding the account credentials
      val connection = Try(parse(info.connectionString).extract[DataItemConnectionString]) match {
        case Success(res) => res
        case Failure(e) =>
          throw Messages("CLOUD_STORE_ITEM_INFO_INVALID").asException(e)
      }
      // objectStore is an Option, so extraction succeeds without it and its absence gets this more
      // specific message.
      if (info.objectStore.isEmpty) {
        throw Messages("DATA_ITEM_MISSING_PROPERTY", Map("propertyName" -> "objectStore")).asException()
      }
      new AzureCloudStore(connection.accountName, connection.accountKey, connection.accountEndpoint, info.objectStore.get)
    }
  }
}
