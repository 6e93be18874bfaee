/*
 * Reads a remote ArcGIS FeatureServer or MapServer layer into a FeatureRDD. The companion factory
 * claims only URIs that ServiceLayerURL parses with one of those service types. readInternal gets
 * the pushdown-safe query filter, logs each part it carries, and passes the filter and the
 * options' token to FeatureServiceLayerRDD.
 */
package com.esri.arcgis.gae.ags.layer.input

import java.net.URI

import com.esri.arcgis.gae.io.fsvc.{FeatureServiceLayerRDD, ServiceLayerURL}
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.gae.GAContext
import com.esri.arcgis.gae.ags.WebGISContext

import scala.util.Try

class RemoteFSLayerInputHandler(uri: URI, options: LayerInputOptions)
    extends GPLayerInputHandler(options) {

  def readInternal(ga: GAContext): Try[FeatureRDD] = {
    // An empty filter skips all the logging and is still passed through to the RDD.
    val queryFilter = pushDownSafeQueryFilter(ga)
    queryFilter.foreach { filter =>
      filter.fieldFilter.someFields.foreach { fieldSubset =>
        log.debug(s"Pushing field subset [${fieldSubset.mkString(",")}] down to FeatureService")
      }
      if (filter.whereClause.isDefined) {
        log.debug(s"Pushing SQL filter '${filter.whereClause.get.sql}' down to FeatureService")
      }
      if (filter.filterExtent.isDefined) {
        log.debug(s"Pushing spatial extent filter '${filter.filterExtent.get}' down to FeatureService")
      }
      if (filter.filterInterval.isDefined) {
        log.debug(s"Would push temporal filter '${filter.filterInterval.get}' down to FeatureService")
      }
    }
    // Try turns any exception from building the RDD into a Failure instead of throwing it.
    Try(FeatureServiceLayerRDD(ga, uri.toString, queryFilter, options.agsToken))
  }
}

object RemoteFSLayerInputHandler extends GPLayerInputHandlerFactory {
  def tryGet(uri: URI, options: LayerInputOptions, webgis: WebGISContext): Option[GPLayerInputHandler] = uri match {
    // Any other URI, including other service types, yields None.
    case ServiceLayerURL(_, _, "FeatureServer" | "MapServer", _) =>
      Some(new RemoteFSLayerInputHandler(uri, options))
    case _ => None
  }
}
