/*
 * Publishes a FeatureRDD result as a layer and passes its URL back to the client. The first
 * parameter is a name string, which may instead hold OutputNameParam JSON. The second is a record
 * set that receives the layer URL. write first settles the portal item on the shared
 * resultManager, then projects the data to the requested output spatial reference when needed, and
 * finally adds the result layer under the chosen name.
 */
package com.esri.arcgis.gae.gp.fn

import java.net.URLDecoder

import com.esri.arcgis.gae.ags.datastore.managed.ManagedBigDataStore
import com.esri.arcgis.gae.gp.ClientMessages._
import com.esri.arcgis.gae.gp.result.{GPPortalDescriptionBuilder, PortalServiceItem}
import com.esri.arcgis.gae.gp.{GPAdapterContext, OutputNameParam}
import com.esri.arcgis.gae.l10n.LocalizableLogger
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.geodatabase.IGPValue
import com.esri.arcgis.geoprocessing._
import com.esri.arcgis.interop.AutomationException

import scala.util.Success
import scala.util.Try

class FeatureRDDOutputConverter extends GPOutputValueConverter[FeatureRDD] {

  private val log = LocalizableLogger.forClass[FeatureRDDOutputConverter]

  override def createGPTypes(domains: Seq[Domain[FeatureRDD]]): Seq[GPType] = {
    // The name parameter is marked as partitioned and as a directive parameter. write reads it at
    // index 0 and fills the record set at index 1, so this order must stay fixed.
    Seq(GPType(new GPStringType, new GPString, Seq("name"), partition = Some(true), isDirectiveParam = Some(true)),
      GPType(new GPRecordSetType, new GPRecordSet, Nil))
  }

  override def write(ctx: GPAdapterContext, gpValues: Seq[IGPValue], value: FeatureRDD): Unit = {
    val paramText = gpValues.head.getAsText
    // Text that parses as OutputNameParam supplies the service name and a portal item. Any other
    // text, including text that fails to parse, is used directly as the name, with no item.
    val (name, serviceItem) = Try(OutputNameParam.fromJson(paramText)) match {
      case Success(param: OutputNameParam) =>
        val serviceProperties = param.serviceProperties
        val itemProperties = param.itemProperties
        (serviceProperties.name, Some(PortalServiceItem(serviceProperties.name, serviceProperties.serviceUrl, itemProperties.itemId)))
      case _ =>
        (paramText, None)
    }
    // set output item description only if the portal item result has not been already set
    if (ctx.parameters.resultManager.portalServiceItem.isEmpty) {
      serviceItem match {
        case Some(item) => ctx.parameters.resultManager.setPortalItem(item)
        case None =>
          // When the parameter supplies no item, a new portal item is created under the name, with
          // a description and tags built from the context.
          val portalDescriptionBuilder = new GPPortalDescriptionBuilder(ctx)
          ctx.parameters.resultManager.createPortalItem(name, Some(portalDescriptionBuilder.portalDescription), portalDescriptionBuilder.portalTags)
      }
    }
    // Projection happens only when an output spatial reference is set, the result store is not a
    // ManagedBigDataStore, and the data's own reference is known and differs. Otherwise the RDD
    // passes through unchanged.
    val rdd = ctx.parameters.context.outSR match {
      case Some(outSR) =>
        ctx.parameters.resultManager.getResultDataStore match {
          case _: ManagedBigDataStore => value
          case _ => value.metadata.sref match {
            case Some(inSR) if inSR != outSR => value.project(outSR)
            case _ => value
          }
        }
      case _ => value
    }
    ctx.parameters.resultManager.addResultLayer(rdd, name) match {
      case Some(resultURL) => try {
        // create result record set
        val resultToken = ctx.webgisContext.hostingServer.token.getOrElse("")
        val resultReferrer = ctx.webgisContext.hostingServer.referrer.getOrElse("")
        val resultURLDecoded = URLDecoder.decode(resultURL, "UTF-8")
        gpValues(1).asInstanceOf[GPRecordSet].setLayerURL(resultURLDecoded, resultToken, resultReferrer)
      } catch {
        // An AutomationException is logged and reported to the client as an error rather than
        // rethrown. When addResultLayer returns None, nothing is set.
        case ae: AutomationException =>
          log.error(ERROR_SETTING_RESULT.asException(ae))
          ctx.messages.error(ERROR_SETTING_RESULT)
      }
      case None =>
    }
  }
}
