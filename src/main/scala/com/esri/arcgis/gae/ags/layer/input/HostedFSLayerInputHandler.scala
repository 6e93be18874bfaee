/*
 * Reads a hosted Feature or Map Server layer into a FeatureRDD, with a factory that picks this
 * handler for such URLs. The factory maps the public URL to the portal's private URL, and
 * readInternal then builds the RDD with a token and any query filter, logging each part of the
 * filter.
 */
package com.esri.arcgis.gae.ags.layer.input

import java.net.URI

import com.esri.arcgis.gae.ags.{Messages, WebGISContext}
import com.esri.arcgis.gae.GAContext
import com.esri.arcgis.gae.io.fsvc.{FeatureServiceLayerRDD, ServiceLayerURL}
import com.esri.arcgis.gae.rdd.FeatureRDD

import scala.util.{Success, Try}

class HostedFSLayerInputHandler(url: String,
                                options: LayerInputOptions,
                                webgis: WebGISContext) extends GPLayerInputHandler(options) {
  override def readInternal(ga: GAContext): Try[FeatureRDD] = {
    // A token given in the options wins over the hosting server's token.
    val token = options.agsToken.orElse(webgis.hostingServer.token)
    val queryFilter = pushDownSafeQueryFilter(ga)
    if (queryFilter.isDefined) {
      queryFilter.get.fieldFilter.someFields.
        foreach(fieldSubset =>
          log.debug(s"Pushing field subset [${fieldSubset.mkString(",")}] down to FeatureService"))
      if (queryFilter.get.whereClause.isDefined)
        log.debug(s"Pushing SQL filter '${queryFilter.get.whereClause.get.sql}' down to FeatureService")
      if (queryFilter.get.filterExtent.isDefined)
        log.debug(s"Pushing spatial extent filter '${queryFilter.get.filterExtent.get}' down to FeatureService")
      if (queryFilter.get.filterInterval.isDefined)
        log.debug(s"Would push temporal filter '${queryFilter.get.filterInterval.get}' down to FeatureService")
    }
    try {
      Success(FeatureServiceLayerRDD(ga, url, queryFilter, token, true))
    } catch {
      // Errors are rethrown as an AGS_FS_ACCESS_FAILED exception carrying the URL and cause, so
      // this method never returns a Failure itself.
      case e: Throwable =>
        throw Messages("AGS_FS_ACCESS_FAILED", Seq(url, e.getMessage)).asException(e)
    }
  }
}

object HostedFSLayerInputHandler extends GPLayerInputHandlerFactory {
  def tryGet(uri: URI, options: LayerInputOptions, webgis: WebGISContext): Option[GPLayerInputHandler] = {
    uri match {
      case ServiceLayerURL(_, _, "FeatureServer" | "MapServer", _) =>
        // If the portal has no private URL for it, no handler is returned.
        webgis.portal.getPrivateUrl(uri.toString).map(u => new HostedFSLayerInputHandler(u, options, webgis))
      case _ => None
    }
  }
}
