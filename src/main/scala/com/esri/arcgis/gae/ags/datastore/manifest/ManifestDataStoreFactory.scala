package com.esri.arcgis.gae.ags.datastore.manifest

import com.esri.arcgis.gae.GAContext
import com.esri.arcgis.gae.ags.datastore._
import com.esri.arcgis.gae.ags.{DataItemLocator, DataItemType, Messages, TrustedServerClient, DataItem}
import com.esri.arcgis.gae.util.ReflectUtil
import org.json4s._
import org.json4s.JsonAST.JString
import org.json4s.jackson.JsonMethods

import scala.util.{Failure, Success, Try}

/** Manifest data store factory */
trait ManifestDataStoreFactory {

  /** Gets a manifest data store for the given connection and load context.
    * @param connectionString Manifest connection string
    * @param loadContext Load context
    * @return Success(store) or Failure(error)
    */
  def getDataStore(connectionString:String, loadContext:DataStoreLoadContext):Try[ManifestDataStore]

}

/** Companion to ManifestDataStoreFactory */
object ManifestDataStoreFactory {

  /**
   * Required by extract below to map item info onto ManifestDataStoreConnection.
   */
  private implicit val formats = DefaultFormats

  /** Finds and instantiates a factory for this manifest item. */
  def apply(item:DataItem)(implicit server:TrustedServerClient):Try[ManifestDataStoreFactory] = {
    // Extract the manifest connection from the item info, then fetch the factory
    item.info.map { info =>
      // Items that are not BigDataFolder fail the same way as items without info.
      if (item.`type` != DataItemType.BigDataFolder) Failure(new DataStoreFactoryNotAvailable(item))
      else {
        // An absent factoryClass becomes None, but a missing connectionString or connectionType
        // makes extraction fail.
        Try(info.extract[ManifestDataStoreConnection]) match {
          case Success(connection) =>
            ManifestDataStoreType.fromTypeString(connection.connectionType) match {
              case ManifestDataStoreType.HDFS =>
                Success(new FileShareDataStore.Factory)
              case ManifestDataStoreType.FileShare =>
                Success(new FileShareDataStore.Factory)
              case ManifestDataStoreType.Hive =>
                Success(new HiveDataStore.Factory)
              case ManifestDataStoreType.DataStore =>
                loadDataStoreFactory(item, connection, server)
              case ManifestDataStoreType.Custom =>
                loadCustomFactory(item, connection)
              case ManifestDataStoreType.Unknown(invalidType) =>
                Failure(new DataStoreConnectionTypeInvalid(invalidType))
            }
          // The cause is printed, then replaced by an error naming only the item id.
          case Failure(t) =>
            t.printStackTrace()
            Failure(new DataStoreManifestConnectionInvalid(DataItemLocator.id(item.id)))
        }
      }
    }.getOrElse(Failure(new DataStoreFactoryNotAvailable(item)))
  }

  /** Loads the manifest data store of the data item at the locator, through its factory. */
  def loadDataStore(locator:DataItemLocator)(implicit server:TrustedServerClient, ga:GAContext):Try[ManifestDataStore] = Try {
    val item = server.dataspace.getItem(locator).getOrElse(throw new DataStoreItemNotFound(locator))
    val connection = item.info.getOrElse(throw new DataStoreItemInfoNotFound(locator)).extract[ManifestDataStoreConnection]
    val connectionString = server.cryptographer.decryptWithPrefix(connection.connectionString)
    ManifestDataStoreFactory(item).flatMap(_.getDataStore(connectionString, DataStoreLoadContext(ga))).get
  }

  /** Loads a data store factory modeled by the connection.
    * Supported cloud stores are limited to what the FileShareDataStore supports.
    */
  private def loadDataStoreFactory(item:DataItem, connection:ManifestDataStoreConnection, server:TrustedServerClient):Try[ManifestDataStoreFactory] = {
    // connectionString is itself JSON; only its "path" string is used here. Text that is not JSON
    // gives the parse Failure.
    val connectionJson = Try(JsonMethods.parse(connection.connectionString))
    connectionJson.map(_ \ "path") match {
      case Success(JString(path)) =>
        // The path locates another data item whose type decides the factory.
        server.dataspace.getItem(DataItemLocator.path(path)) match {
          case Some(referenceItem) =>
            referenceItem.`type` match {
              case DataItemType.CloudStore =>
                // A CloudStore construction failure is returned unchanged rather than wrapped.
                com.esri.arcgis.gae.ags.datastore.cloud.CloudStore(referenceItem.decrypt(server.cryptographer)) match {
                  case Success(x)  => Success(new FileShareDataStore.FactoryFromCloudStore(x))
                  case Failure(t) => Failure(t)
                }
              case unsupported =>
                Messages("REFERENCED_DATA_ITEM_TYPE_NOT_SUPPORTED", Map("type" -> unsupported.typeString)).asFailure
            }
          case None =>
            Messages("DATA_ITEM_NOT_FOUND", Seq(path)).asFailure
        }
      case Failure(t) => Failure(t)
      // A missing "path", or a non-string one, is reported as missing.
      case _ =>
        Failure(new DataStoreConnectionPropertyMissing("path"))
    }
  }

  /** Loads a factory specified by a class name in the connection.
    * @param item Data item
    * @param connection Manifest data store connection
    */
  private def loadCustomFactory(item:DataItem, connection:ManifestDataStoreConnection):Try[ManifestDataStoreFactory] = {
    connection.factoryClass match {
      case Some(className) =>
        // A class that loads but is not a ManifestDataStoreFactory gets a different error than one
        // that fails to load.
        ReflectUtil.instantiate(className) match {
          case Success(factory:ManifestDataStoreFactory) => Success(factory)
          case Success(_) => Failure(new DataStoreFactoryInvalid(className))
          case Failure(t) => Failure(new DataStoreFactoryReflectFailed(className, t))
        }
      // A Custom type without factoryClass is reported as no factory available.
      case None => Failure(new DataStoreFactoryNotAvailable(item))
    }
  }
}
