/*
 * Turns a data item into a Hadoop file system handle for cloud storage. The item's info, type and
 * provider are checked, then the provider name picks a Provider whose factory builds the concrete
 * store. Lookup by locator first fetches the item from the server and decrypts it. Each time the
 * file system is read, it is rebuilt from the store's properties and root path.
 */
package com.esri.arcgis.gae.ags.datastore.cloud

import com.esri.arcgis.gae.ags.{DataItem, DataItemLocator, DataItemType, Messages, TrustedServerClient}
import com.esri.arcgis.st.api.io.FileSystemSource
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import scala.util.{Failure, Success, Try}

abstract class CloudStore(fsProvider: FileSystemSource) {

  import CloudStore._
  
  def provider: Provider
  
  def fileSystemProperties: Map[String,String]
  
  def fileSystemRoot: String = fsProvider.fileSystemRoot

  /** The file system of the store's root. */
  def fileSystem: FileSystem = {
    // A new Configuration is built on every call, so the current properties are used each time,
    // and the scheme of the root path chooses the FileSystem implementation.
    val conf = new Configuration()
    fileSystemProperties.foreach { case (k, v) => conf.set(k, v) }
    new Path(fileSystemRoot).getFileSystem(conf)
  }

}

object CloudStore {
  
  sealed trait Provider {
    def providerString: String
    def factory: Factory
    override def toString: String = {
      s"Provider($providerString)"
    }
  }
  
  trait Factory {
    def apply(dataItem: DataItem): Try[CloudStore]
  }
  
  object Provider {
    case object Amazon extends Provider {
      override val providerString: String = "Amazon"
      override val factory: AmazonCloudStore.type = AmazonCloudStore
    }
    case object Azure extends Provider {
      override val providerString: String = "Azure"
      override val factory: AzureCloudStore.type = AzureCloudStore
    }
    case object AzureDataLake extends Provider {
      override val providerString: String = "AzureDataLakeStore"
      override val factory: AzureDataLakeCloudStore.type = AzureDataLakeCloudStore
    }
    /**
     * find returns the first match in this order, and the names differ, so at most one provider
     * matches.
     */
    val providers = Seq(
      Amazon,
      Azure,
      AzureDataLake
    )
    // Provider names are matched case-insensitively
    def apply(providerString: String): Option[Provider] = {
      providers.find(_.providerString.equalsIgnoreCase(providerString))
    }
  }
  
  /**
   * Checks run in this order: info, then type, then provider, and the first failing check is the
   * one reported. For example, an item with no info fails on info even if its type is also wrong.
   */
  def apply(dataItem: DataItem): Try[CloudStore] = {
    if (dataItem.info.isDefined) {
      val tpe = dataItem.`type`
      if (tpe == DataItemType.CloudStore) {
        if (dataItem.provider.isDefined) {
          Provider(dataItem.provider.get) match {
            case Some(provider) => provider.factory(dataItem)
            case _ => Messages("CLOUD_STORE_PROVIDER_NOT_SUPPORTED", dataItem.provider.get).asFailure
          }
        } else {
          Messages.DATA_ITEM_MISSING_PROPERTY("provider").asFailure
        }
      } else {
        Messages("DATA_ITEM_TYPE_NOT_EXPECTED", DataItemType.CloudStore, tpe).asFailure
      }
    } else {
      Messages.DATA_ITEM_MISSING_PROPERTY("info").asFailure
    }
  }
  
  def apply(itemLocator: DataItemLocator, server: TrustedServerClient): Try[CloudStore] = {
    Try {
      server.dataspace.getItem(itemLocator) match {
        // The item is decrypted before it is validated, and a Failure from CloudStore(item) is
        // rethrown so the outer Try returns that same exception.
        case Some(item) => CloudStore(item.decrypt(server.cryptographer)) match {
          case Success(cs) => cs
          case Failure(e) => throw e
        }
        case _ => throw Messages("DATA_ITEM_NOT_FOUND", itemLocator.locatorString).asException
      }
    }
  }
  
}
