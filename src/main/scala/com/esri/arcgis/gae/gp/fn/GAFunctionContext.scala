package com.esri.arcgis.gae.gp.fn

import java.net.URI

import com.esri.arcgis.gae.ags.layer.input._
import com.esri.arcgis.gae.ags.{UnsupportedLayerURI, WebGISContext}
import com.esri.arcgis.gae.gp.ClientMessages.{LAYER_LOAD_ERROR_BYREF, LAYER_LOAD_ERROR_BYVAL}
import com.esri.arcgis.gae.gp.{CleanupManager, ClientMessageCodes, JobEnvironment}
import com.esri.arcgis.gae.io.sql.QueryFilter
import com.esri.arcgis.gae.l10n.{LocalizableException, LocalizableLogger, LocalizableMessage}
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.gae.{GAContext, UserMessages}
import com.esri.arcgis.st.spark._
import com.esri.arcgis.st.util.HasScope

import scala.util.control.NonFatal
import scala.util.{Failure, Success}

/**
 * Cleanup hooks registered here are forwarded to the given manager.
 */
abstract class GAFunctionContext(function: GAFunction, cleanup: CleanupManager, messages: UserMessages)
  extends HasScope[CleanupManager] with CleanupManager {

  private val log = LocalizableLogger.forClass[GAFunctionContext]

  /**
   * Gets a WebGISContext that can be used to perform operations against the portal.
   * @return A WebGISContext
   */
  def webgisContext: WebGISContext

  /**
   * Gets a GAContext for the current job.
   * @return A GAContext
   */
  def gaContext: GAContext

  /**
   * Gets an existing folder on disk where temporary files can be written.
   * @return A String folder path
   */
  def scratchFolder: String

  /**
   * Loads a layer as an RDD from a String of JSON.
   * @param layerInputJson JSON based on LayerInputDefinition
   * @return FeatureRDD
   */
  def loadLayerRDD(layerInputJson: String): FeatureRDD = loadLayerRDD(LayerInputDefinition(layerInputJson))

  /**
   * Loads a layer as an RDD from the layer's definition.
   * @param layerInputDefinition Layer definition
   * @return FeatureRDD
   */
  def loadLayerRDD(layerInputDefinition: LayerInputDefinition): FeatureRDD = layerInputDefinition match {
    case byVal: LayerInputByValue =>
      val featureSchema = byVal.featureSchema
      val features = byVal.features
      log.debug("Loading layer RDD by value")
      try {
        gaContext.makeRDD(features).withFeatureSchema(featureSchema)
      } catch {
        // Fatal errors pass through unwrapped.
        case NonFatal(e) => throw LAYER_LOAD_ERROR_BYVAL.asException(e)
      }

    case byRef: LayerInputByReference =>
      val url = byRef.url
      val token = byRef.token
      val filter = byRef.filter
      // This logs only whether a token exists, never its value.
      log.debug(s"Loading layer RDD by reference (url=$url,token=${token.map(_ => "[provided]").getOrElse("")},filter=${filter.getOrElse("")})")
      val queryBuilder = QueryFilter.builder
      filter.foreach(queryBuilder.where)
      // The job's process extent is added to every by-reference query, on top of any where filter.
      JobEnvironment.processExtent.foreach(queryBuilder.extent)
      val options = LayerInputOptions(agsToken = token, queryFilter = Some(queryBuilder.build))
      // A malformed url throws from new URI here, outside the wrapping below.
      GPLayerInputHandler(new URI(url), webgisContext, options) match {
        // None means no handler accepts this URI.
        case None => throw LAYER_LOAD_ERROR_BYREF(url).asException(new UnsupportedLayerURI(url))
        case Some(layerInputHandler) =>
          layerInputHandler.read(gaContext) match {
            case Success(rdd) => rdd
            // Errors that already carry a client message code are rethrown as they are, so the
            // user sees that specific message. Any other failure is wrapped in the generic
            // by-reference error naming the url.
            case Failure(e: LocalizableException) if ClientMessageCodes.hasCode(e) => throw e
            case Failure(e) => throw LAYER_LOAD_ERROR_BYREF(url).asException(e)
          }
      }
  }

  /**
   * @inheritdoc
   */
  override def onError(f: => Any): Unit = cleanup.onError(f)

  /**
   * @inheritdoc
   */
  override def onError(name: String)(f: => Any): Unit = cleanup.onError(name)(f)

  /**
   * @inheritdoc
   */
  override def onComplete(f: => Any): Unit = cleanup.onComplete(f)

  /**
   * @inheritdoc
   */
  override def onComplete(name: String)(f: => Any): Unit = cleanup.onComplete(name)(f)

  /**
   * @inheritdoc
   */
  override def onSuccess(f: => Any): Unit = cleanup.onSuccess(f)

  /**
   * @inheritdoc
   */
  override def onSuccess(name: String)(f: => Any): Unit = cleanup.onSuccess(name)(f)

  /**
   * Adds an informative message for the user.
   * @param text Message
   */
  def info(text: String): Unit = messages.info(text)

  /**
   * Adds a warning message for the user.
   * @param text Message
   */
  def warn(text: String): Unit = messages.warn(text)

  /**
   * Adds an error message for the user.
   * @param text Message
   */
  def error(text: String): Unit = messages.error(text)

  /**
   * Adds an informative message for the user.
   * @param message Message
   */
  def info(message: LocalizableMessage): Unit = messages.info(message)

  /**
   * Adds a warning message for the user.
   * @param message Message
   */
  def warn(message: LocalizableMessage): Unit = messages.warn(message)

  /**
   * Adds an error message for the user.
   * @param message Message
   */
  def error(message: LocalizableMessage): Unit = messages.error(message)

}
