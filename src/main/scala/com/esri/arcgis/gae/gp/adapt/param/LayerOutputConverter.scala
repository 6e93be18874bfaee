/*
 * Maps a LayerOutput to geoprocessing output parameters and publishes its feature layers through
 * the context's result manager. createGPTypes declares a name string plus a record set, or only
 * the record set for additional outputs, and write receives values in that order. With a name
 * value, write parses it and binds or creates the result service. It then adds the default and
 * additional layers, each passed through maybeProjectToOutputSR, and points the record set at the
 * default layer's URL.
 */
package com.esri.arcgis.gae.gp.adapt.param

import java.net.URLDecoder

import com.esri.arcgis.gae.gp.result.GPPortalDescriptionBuilder
import com.esri.arcgis.gae.gp.{ClientMessages, GPAdapterContext, OutputNameParam}
import com.esri.arcgis.gae.l10n.LocalizableLogger
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.gae.gp.fn.{Domain, GPType, LayerOutput, MarkAsAdditionalOutput}
import com.esri.arcgis.geodatabase.IGPValue
import com.esri.arcgis.geoprocessing._
import com.esri.arcgis.gae.ags.datastore.managed.SpatiotemporalDataStore
import com.esri.arcgis.gae.gp.result.ResultService
import com.esri.arcgis.interop.AutomationException
import com.esri.arcgis.st.spark._

import scala.collection.mutable.ArrayBuffer
import scala.util.{Failure, Success, Try}

class LayerOutputConverter extends GPOutputValueConverter[LayerOutput] {
  private val log = LocalizableLogger.forClass[LayerOutputConverter]

  override def createGPTypes(domains: Seq[Domain[LayerOutput]]): Seq[GPType] = {
    val types = ArrayBuffer[GPType]()
    // Outputs marked as additional get no name parameter, so write sees a single value and must
    // take the layer name from defaultLayerName.
    if (!domains.contains(MarkAsAdditionalOutput)) {
      types += new GPType(new GPStringType,new GPString,Seq("name"),overrideIsInput = Some(true),overrideIsRequired = Some(true))
    }
    types += new GPType(new GPRecordSetType,new GPRecordSet,Nil)
    types
  }

  override def write(ctx: GPAdapterContext, gpValues: Seq[IGPValue], value: LayerOutput) {
    val resultManager = ctx.parameters.resultManager

    // The value count follows createGPTypes: two values mean name then record set, and one value
    // means record set only.
    val (nameValue,serviceValue) = gpValues match {
      case Seq(nameValue,serviceValue) => (Some(nameValue),serviceValue)
      case Seq(serviceValue) => (None,serviceValue)
    }

    // Start the result service if the name is provided
    val serviceName = nameValue match {
      case Some(gpValue) =>
        val (name,serviceItem) = parseOutputServiceDefinition(gpValue.getAsText)
        // If the manager already holds a portal item, no service is set or created here; the
        // parsed name still serves as a fallback layer name.
        if (resultManager.portalServiceItem.isEmpty) {
          setOrCreateResultService(ctx,name,serviceItem)
        }
        Some(name)

      case None => None
    }

    // Add the default result layer
    val layerName = value.defaultLayerName
      .orElse(serviceName)
      .getOrElse(throw new IllegalStateException("Additional output layers must define a default layer name"))
    val defaultLayer = value.defaultLayer
    val resultURL = resultManager.addResultLayer(maybeProjectToOutputSR(ctx,defaultLayer),layerName)
    resultURL match {
      case Some(url) =>
        try {
          // A missing token or referrer is passed as an empty string, and the URL is decoded
          // before it is set on the record set.
          val resultToken = ctx.webgisContext.hostingServer.token.getOrElse("")
          val resultReferrer = ctx.webgisContext.hostingServer.referrer.getOrElse("")
          val resultURLDecoded = URLDecoder.decode(url,"UTF-8")
          serviceValue.asInstanceOf[GPRecordSet].setLayerURL(resultURLDecoded,resultToken,resultReferrer)
        } catch {
          // A failure to set the URL is logged and reported to the client, but it does not stop
          // the additional layers from being added.
          case e: AutomationException =>
            log.error(ClientMessages.ERROR_SETTING_RESULT.asException(e))
            ctx.messages.error(ClientMessages.ERROR_SETTING_RESULT)
        }
      case None =>
    }

    // Add additional result layers
    value.additionalLayers.foreach {
      layer => resultManager.addResultLayer(maybeProjectToOutputSR(ctx,layer.features),layer.name)
    }
  }

  def parseOutputServiceDefinition(paramText: String): (String,Option[ResultService]) = {
    Try(OutputNameParam.fromJson(paramText)) match {
      case Success(param: OutputNameParam) =>
        val serviceProperties = param.serviceProperties
        val itemProperties = param.itemProperties
        (serviceProperties.name,Some(ResultService(serviceProperties.name,serviceProperties.serviceUrl,itemProperties.map(_.itemId))))

      // Text that fails to parse, or parses to null, is taken as a plain service name, so
      // 'MyResults' gives ('MyResults', None).
      case Success(null) | Failure(_) =>
        (paramText,None)
    }
  }

  def maybeProjectToOutputSR(ctx: GPAdapterContext, defaultLayer: FeatureSchemaRDD): FeatureRDD = {
    ctx.parameters.context.outSR match {
      case Some(outSR) =>
        // Reprojection happens only when an output SR is set, the result store is not
        // spatiotemporal, and the layer has a known SR different from it; a layer without an SR is
        // left as it is.
        if (ctx.parameters.resultManager.getResultDataStore.isInstanceOf[SpatiotemporalDataStore]) {
          FeatureRDD.fromFeatureSchemaRDD(defaultLayer)
        } else {
          defaultLayer.featureSchema.sref match {
            case Some(inSR) if inSR != outSR => FeatureRDD.fromFeatureSchemaRDD(defaultLayer.project(outSR))
            case _ => FeatureRDD.fromFeatureSchemaRDD(defaultLayer)
          }
        }
      case None => FeatureRDD.fromFeatureSchemaRDD(defaultLayer)
    }
  }

  def setOrCreateResultService(ctx: GPAdapterContext, name: String, serviceItem: Option[ResultService]) {
    serviceItem match {
      // A given service is bound directly; otherwise a new one is created in the portal with the
      // name and the description and tags from GPPortalDescriptionBuilder.
      case Some(item) =>
        ctx.parameters.resultManager.setResultService(item)
      case None =>
        val portalDescriptionBuilder = new GPPortalDescriptionBuilder(ctx)
        ctx.parameters.resultManager.createResultServiceInPortal(name,
          Some(portalDescriptionBuilder.portalDescription),portalDescriptionBuilder.portalTags)
    }
  }
}
