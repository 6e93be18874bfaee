/*
 * Builds a CloudStore, which exposes a provider, a Hadoop FileSystem with its scheme and a
 * configure step, from a data item. The first apply checks info, then type, then provider, failing
 * on the first miss, and hands Amazon items to AmazonCloudStore. The second apply fetches the item
 * by locator from the server's dataspace and reuses the first.
 */
package com.esri.arcgis.gae.ags.datastore.manifest

import com.esri.arcgis.gae.ags.{Cryptographer, DataItem, DataItemLocator, DataItemType, Messages, TrustedServerClient}
import com.esri.arcgis.gae.ags.datastore.manifest.CloudStore.Provider
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.FileSystem

import scala.util.{Failure, Success, Try}

trait CloudStore {
  def provider: Provider
  def configure(conf: Configuration): Unit
  def fileSystem: FileSystem
  def fileSystemScheme: String
}

object CloudStore {

  sealed trait Provider {
    def providerString: String
    override def toString(): String = s"Provider($providerString)"
  }
  object Provider {
    case object Amazon extends Provider {
      val providerString = "Amazon"
    }
  }

  def apply(dataItem: DataItem, cryptographer: Cryptographer): Try[CloudStore] = {
    if (dataItem.info.isDefined) {
      if (dataItem.`type` == DataItemType.CloudStore) {
        dataItem.provider match {
          case Some(p) if p == Provider.Amazon.providerString => AmazonCloudStore(dataItem, cryptographer)
          // Matching is exact, so a provider of "amazon" lands here and fails naming that value.
          case Some(x) => Messages("CLOUD_STORE_PROVIDER_NOT_SUPPORTED", Seq(x)).asFailure
          case None => Messages("DATA_ITEM_MISSING_PROPERTY", () => Map("propertyName" -> "provider")).asFailure
        }
      } else Messages("DATA_ITEM_TYPE_NOT_EXPECTED", Seq(DataItemType.CloudStore, dataItem.`type`)).asFailure
    } else Messages("DATA_ITEM_MISSING_PROPERTY", () => Map("propertyName" -> "info")).asFailure
  }

  def apply(itemLocator: DataItemLocator, server: TrustedServerClient): Try[CloudStore] = Try {
    server.dataspace.getItem(itemLocator) match {
      case Some(item) => CloudStore(item, server.cryptographer) match {
        case Success(cs) => cs
        // Rethrowing inside the outer Try turns both a missing item and a failed build into the
        // returned Failure.
        case Failure(e) => throw e
      }
      case None => throw Messages("DATA_ITEM_NOT_FOUND", Seq(itemLocator.locatorString)).asException
    }
  }
}
