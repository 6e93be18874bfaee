/*
 * Records where a geoprocessing job's results are stored and writes them there. Before any layer
 * is added, setResultService must attach an existing hosted feature service, or
 * createResultServiceInPortal must create a new portal service item on the default data store.
 * Each of these can run only once per instance. addResultLayer writes a FeatureRDD to a new
 * dataset, reports what was written and, when the data store can build layer definitions, appends
 * the dataset to the service as a layer or table. Data store, service and counters are mutable
 * fields that the CleanupManager callbacks read after the job ends, to remove the item or change
 * its type keyword.
 */
package com.esri.arcgis.gae.gp.result

import java.util.UUID

import com.esri.arcgis.gae.UserMessages
import com.esri.arcgis.gae.ags.datastore.managed.{ManagedDataStore, ManagedDataStoreWriter}
import com.esri.arcgis.gae.ags.WebGISContext
import com.esri.arcgis.gae.gp.{CleanupManager, ClientMessages, InternalMessages, JobEnvironment}
import com.esri.arcgis.gae.io.{MapGeometrySerializer, SpatialReferenceSerializer}
import com.esri.arcgis.gae.io.util.IdentRule
import com.esri.arcgis.gae.l10n.{LocalizableException, LocalizableLogger}
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.gae.util.StopWatch
import org.json4s.JsonAST.{JArray, JInt, JString}
import org.json4s.jackson.Serialization
import org.json4s.{DefaultFormats, Formats, jvalue2monadic}

import scala.util.{Failure, Success, Try}
import scala.util.control.NonFatal

class GPResultManager(webgis: WebGISContext, cleanup: CleanupManager,
                      messages: UserMessages,
                      defaultDataStoreType: ManagedDataStore.Type) {

  import GPResultUtil._
  import LayerDefinitionBuilder._

  private val log = LocalizableLogger.forClass[GPResultManager]

  /**
   * Validates the requested service name in createResultServiceInPortal; a failed validation is
   * rethrown as OUTPUT_NAME_INVALID with the cause attached.
   */
  private val serviceNameRule = new IdentRule(Some(120))

  /**
   * Adds the spatial reference and geometry serializers so that layer definitions holding those
   * values can be written to JSON.
   */
  private implicit val formats: Formats = DefaultFormats +
    new SpatialReferenceSerializer + new MapGeometrySerializer

  private var _dataStore: ManagedDataStore = _
  private var _resultService: ResultService = _

  /**
   * Counts only datasets that were written with at least one feature. Cleanup callbacks read it at
   * the end of the job to decide between deleting the created item and updating its keywords.
   */
  private var _nonEmptyLayersAdded = 0
  /**
   * Starts from the counts in an attached service's definition and grows by one for each non-empty
   * dataset without or with geometry; _numLayers picks the type keyword.
   */
  private var _numTables = 0
  private var _numLayers = 0

  def portalServiceItem: Option[ResultService] = Option(_resultService)

  def setResultService(resultService: ResultService): Unit = {
    // Both setup paths check this field, so a second call of either one fails with
    // IllegalArgumentException.
    require(_resultService == null, "Result service item can only be created/set once.")
    log.debug(s"Result service set to '${resultService.serviceUrl}' (Portal item=${
      resultService.portalItemId.getOrElse("N/A")})")
    _resultService = resultService
    val serviceDefinition = webgis.hostingServer.services.getDefinition(resultService.serviceUrl)
    // A missing or non-array "layers" or "tables" entry leaves that count at zero.
    serviceDefinition \ "layers" match {
      case JArray(arr) => _numLayers = arr.length
      case _ =>
    }
    serviceDefinition \ "tables" match {
      case JArray(arr) => _numTables = arr.length
      case _ =>
    }
    // The managed data store is found through adminServiceInfo.database.datasource.name in the
    // service definition; without it the service can't be attached.
    val dataStoreDataItemPath = serviceDefinition \ "adminServiceInfo" \ "database" \ "datasource" \ "name" match {
      case JString(dataItemPath) => dataItemPath
      case _ => throw InternalMessages.FEATURE_SERVICE_CREATE_ERROR(
        "Datasource name not found in service definition").asException
    }
    ManagedDataStore(dataStoreDataItemPath, webgis.hostingServer) match {
      case Success(ds) => _dataStore = ds
      case Failure(e) => throw e
    }
    // Only services that have a portal item get the keyword update at success.
    resultService.portalItemId foreach updatePortalItemTypeOnSuccess
  }

  def getResultDataStore: ManagedDataStore = {
    if (_resultService == null || _dataStore == null) {
      throw new IllegalStateException("Portal item must be set or created.")
    }
    _dataStore
  }

  def createResultServiceInPortal(targetServiceName: String,
                                  portalDescription: Option[String], portalTags: Seq[String]): Unit = {
    require(_resultService == null, "Portal service item can only be created/set once.")
    // The data store is assigned before the capability check. After the early return below it
    // stays set while the service stays null, and addResultLayer accepts exactly that state.
    _dataStore = ManagedDataStore(defaultDataStoreType, webgis.hostingServer) match {
      case Success(x) => x
      case Failure(e) => throw e
    }
    if (!_dataStore.canCreateFeatureServiceLayer) {
      log.debug("Skipping Portal item creation because data store does not support feature service layer creation")
      return
    }
    log.debug("Creating portal feature service item")
    val serviceName = serviceNameRule.validate(targetServiceName) match {
      case Success(name) => name
      case Failure(e) => throw ClientMessages.OUTPUT_NAME_INVALID(targetServiceName).asException(e)
    }
    // Minimal feature service definition: query-only, backed by the chosen data store type, with
    // the record limit set to 2000.
    val serviceDefinition = Map(
      "name" -> serviceName,
      "capabilities" -> "Query",
      "options" -> Map(
        "dataSourceType" -> _dataStore.dataStoreType.typeString
      ),
      "maxRecordCount" -> 2000
    )
    val createServiceResult = try {
      webgis.portal.createService(
        Serialization.write(serviceDefinition)(formats), "featureService",
        portalDescription.getOrElse(""), portalTags.mkString(","), ""
      )
    } catch {
      // Portal errors with known resource keys become client-facing name errors; any other
      // localizable error is rethrown unchanged.
      case e: LocalizableException =>
        e.localizableMessage.resourceKey match {
          case "PORTAL_SERVICE_ALREADY_EXISTS" =>
            throw ClientMessages.OUTPUT_NAME_EXISTS(serviceName).asException
          case "PORTAL_SERVICE_NAME_INVALID" =>
            throw ClientMessages.OUTPUT_NAME_INVALID(serviceName).asException
          case _ => throw e
        }
    }
    val itemId = createServiceResult.serviceItemId
    log.debug(s"Portal item created (id=$itemId)")
    // Remove feature service item if things go south...
    cleanup.onError(s"Remove Portal item $itemId") {
      webgis.portal.deleteItem(itemId)
    }
    // ...but if results are empty then always remove Portal item
    cleanup.onSuccess {
      // The counter is read when the callback runs, not when it is registered, so layers added
      // after creation are counted.
      if (_nonEmptyLayersAdded == 0) {
        log.debug("No non-empty layers have been added, removing Portal item")
        webgis.portal.deleteItem(itemId)
      }
    }

    updatePortalItemTypeOnSuccess(itemId)

    // Assigned last, so a failed createService leaves the field null.
    _resultService = ResultService(serviceName, createServiceResult.encodedServiceURL, Some(itemId))
  }

  def addResultLayer(resultFeatures: FeatureRDD, layerName: String): Option[String] = {
    if (_dataStore == null) {
      throw new IllegalStateException("Data store is not defined")
    }
    // A service is required only when the data store can create feature service layers; other
    // stores are written without one.
    if (_dataStore.canCreateFeatureServiceLayer && _resultService == null) {
      throw new IllegalStateException("Portal item must be set or created")
    }
    log.debug("Adding result layer")
    log.debug(resultFeatures.toDebugString)
    // Candidate name is "gax" followed by the 32 hex digits of a random UUID with its hyphens
    // removed; it is passed with the data store to findUniqueDatasetName.
    val datasetName = findUniqueDatasetName(_dataStore,
      "gax" + UUID.randomUUID.toString.replace("-", ""))

    // Later steps use this adjusted RDD's schema to classify the dataset and describe the layer.
    val features = ensureSchemaIsValidForStorage(resultFeatures, _dataStore.schemaRules)

    log.debug(s"Writing to managed data store (datastore=${_dataStore.getClass.getSimpleName},dataset=$datasetName)")
    val validatedFeatures = ensureValidForSpatialReference(features, messages, cleanup)
    // Localizable failures pass through as they are; any other creation failure is reported as a
    // data store connection failure.
    val writer: ManagedDataStoreWriter = _dataStore.createWriter(datasetName, validatedFeatures) match {
      case Success(w) => w
      case Failure(e) => e match {
        case le: LocalizableException => throw le
        case _ => throw ClientMessages.GM_DATASTORE_CONNECTION_FAILED.asException(e)
      }
    }
    // If the job fails after this point, the partly written dataset is deleted when it exists.
    cleanup.onError(s"Remove $datasetName from ${_dataStore.getClass.getSimpleName}") {
      if (_dataStore.exists(datasetName)) _dataStore.delete(datasetName)
    }
    val sw = StopWatch()
    val writeResult = writer.writeAll() match {
      case Success(result) => result
      case Failure(e) => throw e
    }
    log.debug(s"Results written in $sw ($writeResult)")
    messages.info(ClientMessages.WRITE_COMPLETE_0)
    messages.info(ClientMessages.WRITE_COMPLETE_1_COUNT(writeResult.count))
    messages.info(ClientMessages.WRITE_COMPLETE_2_SPACE(writeResult.extent map { _.toString } getOrElse "None"))
    messages.info(ClientMessages.WRITE_COMPLETE_3_TIME(writeResult.timeInterval map { _.toString } getOrElse "None"))
    if (writeResult.errorCount > 0L) {
      messages.warn(ClientMessages.FEATURE_WRITE_ERRORS(writeResult.errorCount))
    }
    // An empty write deletes the dataset and returns None without touching the counters; any
    // failure of the delete is swallowed by Try. If nothing non-empty is ever added, the created
    // portal item is removed at success.
    if (writeResult.count == 0L) {
      messages.warn(ClientMessages.EMPTY_OUTPUT)
      if (_dataStore.exists(datasetName)) {
        log.debug("Removing empty dataset from datastore")
        Try(_dataStore.delete(datasetName))
      }
      None
    } else {
      _nonEmptyLayersAdded += 1
      // A schema with a geometry type counts as a layer; one without counts as a table.
      features.featureSchema.geometryType match {
        case Some(_) => _numLayers += 1
        case None => _numTables += 1
      }
      // Extended properties are read from the caller's RDD, not from the schema-adjusted copy.
      val extendedProperties = HasExtendedProperties.getIfImplements(resultFeatures)
      val resultInfo = ResultWriteInfo(writeResult.extent, writeResult.timeInterval, Some(features.featureSchema))
      maybeAddLayerToFeatureService(datasetName, layerName, resultInfo, extendedProperties)
    }
  }

  private def maybeAddLayerToFeatureService(datasetName: String, layerName: String,
                                            resultInfo: ResultWriteInfo,
                                            extendedProperties: Option[ExtendedProperties]): Option[String] = {
    // Without a builder the dataset stays in the store but no service layer or URL is produced.
    val layerDefinitionBuilder = _dataStore.layerDefinitionBuilder getOrElse {
      log.debug("Feature service layer creation is not supported by data store")
      return None
    }
    val drawingInfo = extendedProperties flatMap { _.drawingInfo }
    drawingInfo foreach { r => log.debug(s"Applying custom renderer of type [${r.getClass.getName}]") }

    val definition = layerDefinitionBuilder.buildLayerDefinition(datasetName, layerName,
      drawingInfo, Some(resultInfo))

    val layersOrTables = definition.datasetType match {
      case DatasetType.FeatureLayer => "layers"
      case DatasetType.Table => "tables"
    }
    // Produces JSON such as {"layers":[{...}]} or {"tables":[{...}]}, matching the key that is
    // read back below.
    val layersDefinitionString = Serialization.write(
      Map(layersOrTables -> Seq(definition.jsonDefinition)))(formats)

    log.debug("Adding result layer definition")
    val addResult = webgis.hostingServer.services.addToDefinition(_resultService.serviceUrl, layersDefinitionString)

    // The new id may come back as a plain integer or as a one-element array; anything else is an
    // error. Example: id 3 on service URL .../FeatureServer gives .../FeatureServer/3.
    val layerId = addResult \ layersOrTables \ "id" match {
      case JInt(num) => num
      case JArray(JInt(num) :: Nil) => num
      case _ =>
        throw InternalMessages.FEATURE_SERVICE_CREATE_ERROR(
          "Layer ID is missing from addToDefinition result").asException
    }
    val featureServiceLayerUrl = _resultService.serviceUrl + "/" + layerId
    messages.info(InternalMessages.FEATURE_SERVICE_LAYER_CREATED(featureServiceLayerUrl))
    log.debug(InternalMessages.FEATURE_SERVICE_LAYER_CREATED(featureServiceLayerUrl))

    maybeGenerateAndUpdateRenderer(featureServiceLayerUrl, extendedProperties)

    Some(featureServiceLayerUrl)
  }

  private def maybeGenerateAndUpdateRenderer(featureServiceLayerUrl: String,
                                             extendedProperties: Option[ExtendedProperties]): Unit = {
    extendedProperties flatMap { _.classificationDef } map {
      Serialization.write(_)(formats)
    } foreach { classificationDef =>
      // The job's control flag can turn this step off; if there is no job environment, the flag
      // counts as false.
      val disableGenerateRenderer = JobEnvironment.getOption map {
        _.control.getBoolean("disableGenerateRenderer", default = false)
      } getOrElse false
      if (disableGenerateRenderer) {
        log.debug("Generate/update renderer disabled")
      } else {
        log.debug("Generating and updating renderer for result feature service")
        try {
          val (_, elapsed) = StopWatch.getTime {
            webgis.hostingServer.services.generateAndUpdateRenderer(featureServiceLayerUrl,
              classificationDef)
          }
          log.debug(s"Renderer generated/updated in ${elapsed}ms")
        } catch {
          // Renderer failures are only logged as warnings. The layer already exists, so its URL is
          // still returned.
          case NonFatal(e) =>
            log.warn(InternalMessages.GP_INTERNAL_ERROR(
              "Failed to generate/update renderer").asException(e))
        }
      }
    }
  }

  private def updatePortalItemTypeOnSuccess(itemId: String): Unit = {
    cleanup.onSuccess("Maybe update portal item data type keyword") {
      // A service that ended up with no non-empty result layers keeps its type keywords unchanged.
      // Counts include layers already in an existing service plus geometry layers added here. Zero
      // layers means tables only, one layer keeps the default keyword, and two or more mark the
      // item as multi-layer.
      if (_nonEmptyLayersAdded > 0) _numLayers match {
        case 0 => updatePortalDataItemType(itemId, "Table")
        case 1 =>
        case _ => updatePortalDataItemType(itemId, "MultiLayer")
      }
    }
  }

  private def updatePortalDataItemType(itemId: String, newType: String): Unit = {
    log.debug(s"Updating portal item data type keyword to '$newType'")
    // Reads the current typeKeywords, lets updateItemDataTypeKeyword set the new data type
    // keyword, and writes the list back joined with commas.
    val typeKeywords = webgis.portal.getItemDefinitionProperty[Seq[String]](itemId, "typeKeywords")
    val newKeywords = updateItemDataTypeKeyword(typeKeywords, newType)
    webgis.portal.updateItemDefinitionProperty(itemId, "typeKeywords", newKeywords.mkString(","))
  }
}
