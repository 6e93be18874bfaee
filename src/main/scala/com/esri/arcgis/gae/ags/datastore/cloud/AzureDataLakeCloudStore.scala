/*
 * Builds an Azure Data Lake cloud store from a data item and exposes its settings as file-system
 * properties. The companion factory checks the item's type and provider, reads the folder and a
 * JSON connection string from the item info, parses that string into credentials, then constructs
 * the store. The same five values feed both the AzureDataLakeSource and the property map.
 */
package com.esri.arcgis.gae.ags.datastore.cloud

import com.esri.arcgis.gae.ags.{DataItem, DataItemType, Messages}
import com.esri.arcgis.st.io.fs.FileSystemDataSource
import com.esri.arcgis.st.io.fs.source.AzureDataLakeSource
import org.json4s.{DefaultFormats, jvalue2extractable, string2JsonInput}
import org.json4s.jackson.JsonMethods

import scala.util.{Failure, Success, Try}

class AzureDataLakeCloudStore(clientId: String, clientKey: String, authTokenEndPoint: String, accountFQDN: String, folder: String)
  extends CloudStore(fsProvider = new AzureDataLakeSource(clientId, clientKey, authTokenEndPoint, accountFQDN, folder)) {

  override def provider: CloudStore.Provider = CloudStore.Provider.AzureDataLake

  /**
   * Adds the provider name under the file-system key, then each constructor value under its
   * AzureDataLakeSource property name; clientKey is included as given.
   */
  override def fileSystemProperties: Map[String, String] = {
    val props = collection.mutable.HashMap[String, String]()
    props.update(FileSystemDataSource.FileSystemPropertyKey, new AzureDataLakeSource.Provider().name)
    props.update(AzureDataLakeSource.property.clientId.name, clientId)
    props.update(AzureDataLakeSource.property.clientKey.name, clientKey)
    props.update(AzureDataLakeSource.property.authTokenEndPoint.name, authTokenEndPoint)
    props.update(AzureDataLakeSource.property.accountFQDN.name, accountFQDN)
    props.update(AzureDataLakeSource.property.folder.name, folder)
    props.toMap
  }

}

object AzureDataLakeCloudStore extends CloudStore.Factory {

  // json4s
  private implicit val formats = DefaultFormats

  private case class DataItemInfo(connectionString: String, folder: String)
  /**
   * json4s matches these fields by name against the JSON held in connectionString, so the key must
   * be spelled authTokenEndpoint.
   */
  private case class DataItemConnectionString(clientId: String, clientKey: String, authTokenEndpoint: String, accountFQDN: String)

  /**
   * Creates a cloud store.
   *
   * @return a cloud store
   */
  override def apply(dataItem: DataItem): Try[CloudStore] = Try {
    require(dataItem.`type` == DataItemType.CloudStore)
    // Passes only when a provider string is present and maps to AzureDataLake; otherwise require
    // throws, which the outer Try returns as a Failure.
    require(dataItem.provider.flatMap { providerString => CloudStore.Provider(providerString) }.contains(CloudStore.Provider.AzureDataLake))
    // parse item info
    val info = Try(dataItem.info.get.extract[DataItemInfo]) match {
      case Success(info) =>
        info
      case Failure(e) =>
        // Both parse steps throw this same message with the underlying error passed along, so a
        // bad info object and a bad connection string look alike to callers.
        throw Messages("CLOUD_STORE_ITEM_INFO_INVALID").asException(e)
    }
    // parse item connection string
    val connection = Try(JsonMethods.parse(info.connectionString).extract[DataItemConnectionString]) match {
      case Success(connection) =>
        connection
      case Failure(e) =>
        throw Messages("CLOUD_STORE_ITEM_INFO_INVALID").asException(e)
    }
    new AzureDataLakeCloudStore(connection.clientId, connection.clientKey, connection.authTokenEndpoint,
      connection.accountFQDN, info.folder)
  }

}
