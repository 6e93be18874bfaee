/*
 * Checks that a data store item can be connected, given either its server item id or its JSON.
 * execute chooses where the item comes from, calls validateDataItem, and writes the outcome to
 * validationResult as a JSON string. validateDataItem builds a factory from the item and opens a
 * data store with the decrypted connection string. Any exception is caught in execute, logged, and
 * reported as an error status instead of failing the function.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.ags.datastore.{DataStoreItemInfoNotFound, DataStoreItemNotFound}
import com.esri.arcgis.gae.ags.datastore.manifest._
import com.esri.arcgis.gae.ags.{DataItem, DataItemLocator}
import com.esri.arcgis.gae.gp.util.ExceptionUtil
import com.esri.arcgis.gae.gp.{ClientMessages, InternalMessages}
import com.esri.arcgis.gae.l10n.LocalizableLogger
import org.json4s.{DefaultFormats, jvalue2extractable}

import scala.util.{Failure, Success}
import org.json4s.jackson.Serialization.write

object FnValidateDataStore extends GAFunction {

  implicit private val formats = DefaultFormats

  override val name = "ValidateDataStore"
  override val description = "Validate DataStore"
  override val category = "Data Management"

  private lazy val log = LocalizableLogger.forClass[FnValidateDataStore.type]

  val pDataItemId = InputParam[String]("dataStoreItemId", "Data Item ID")
  val pDataItemJson = InputParam[String]("dataStoreItemJson", "Data Item JSON")
  val pValidationResult = OutputParam[String]("validationResult", "Data Item ID")

  override val parameters = Seq(pDataItemId, pDataItemJson, pValidationResult)

  override def execute(implicit ctx: GAFunctionContext, args: GAFunctionArgs): Unit = {
    // Per the branches below, Left carries the id input and Right the JSON input.
    val eitherArg = args eitherRequired(pDataItemId, pDataItemJson)
    try {
      eitherArg match {
        case Left(id) =>
          implicit val itemLocator = DataItemLocator.id(id)
          validateDataItem(ctx, itemLocator, dataItemFromServer(ctx, itemLocator))
        case Right(json) =>
          // Inline JSON has no server id, so a placeholder locator is used;
          // DataStoreItemInfoNotFound reports it if the item has no info.
          implicit val itemLocator = DataItemLocator.id("N/A")
          validateDataItem(ctx, itemLocator, DataItem.fromJson(json))
      }
      // Reached only when validation threw nothing.
      args update(pValidationResult, write(Map("status" -> "success")))
    } catch {
      case ex: Exception =>
        log warn InternalMessages("DATASTORE_VALIDATION_FAILED").asException(ex)
        // Nested localizable messages are flattened to strings; when none are found the generic
        // failure message is used, so messages is never empty.
        val flattenedMessages = ExceptionUtil.collectLocalizableMessages(ex).map(_.toString)
        val errorMessages =
          if (flattenedMessages.nonEmpty) flattenedMessages
          else Seq(InternalMessages("DATASTORE_VALIDATION_FAILED").getMessage)
        args update(pValidationResult, write(Map("status" -> "error", "messages" -> errorMessages)))
    }
  }

  def dataItemFromServer(ctx: GAFunctionContext, itemLocator: DataItemLocator): DataItem = {
    implicit val webgis = ctx.webgisContext
    implicit val server = webgis.self
    // A missing item becomes DataStoreItemNotFound, which execute turns into an error result.
    server.dataspace getItem itemLocator getOrElse (throw new DataStoreItemNotFound(itemLocator))
  }

  /** Loads the data store for the item and fails with a client message if it cannot be connected */
  def validateDataItem(ctx: GAFunctionContext, itemLocator: DataItemLocator, dataItem: DataItem): Unit = {
    implicit val server = ctx.webgisContext.self
    val itemJsonInfo = dataItem.info getOrElse (throw new DataStoreItemInfoNotFound(itemLocator))
    ctx info "Loading data store factory"
    // A factory failure is rethrown unchanged, so its own messages reach execute.
    val dataStoreFactory = ManifestDataStoreFactory(dataItem) match {
      case Success(v) => v
      case Failure(t) => throw t
    }
    val connectionEncrypted = itemJsonInfo.extract[ManifestDataStoreConnection]
    val connectionString = server.cryptographer decryptWithPrefix connectionEncrypted.connectionString
    dataStoreFactory.getDataStore(connectionString, DataStoreLoadContext(ctx.gaContext)) match {
      case Success(_) => ()
      // File-system providers get the file-share path message and all other factories the generic
      // connection message; both wrap the original error.
      case Failure(e) => dataStoreFactory match {
        case factory: ExtensionDataStore.Factory
          if ManifestFileSystemProvider.isFileSystemProvider(factory.provider.name) =>
          throw ClientMessages.GM_FILESHARE_PATH_INVALID.asException(e)
        case _ =>
          throw ClientMessages.GM_DATASTORE_CONNECTION_FAILED.asException(e)
      }
    }
  }

}
