package com.esri.arcgis.gae.gp.result

import com.esri.arcgis.gae.ags.datastore.managed.ManagedDataStore
import com.esri.arcgis.gae.gp.{GPAdapterContext, GPParameterAdapter}
import com.esri.arcgis.geoprocessing.{GPFeatureRecordSetLayer, GPRecordSet, IGPParameter}

class GPPortalDescriptionBuilder(ctx: GPAdapterContext) {

  def portalDescription: String = buildPortalDescription

  def portalTags: Seq[String] = Seq("Big Data Analytics", ctx.function.name)

  private def truncateWithEllipsis(text: String, maxLength: Int): String = {
    require(maxLength > 3)
    if (text == null) {
      null
    } else if (text.length > maxLength) {
      text.substring(0, maxLength - 3) + "..."
    } else text
  }

  // Record sets are summarized; other values are shown as (truncated) text
  private def getValueStringSafe(gpp: IGPParameter): String = {
    gpp.getValue match {
      case _: GPFeatureRecordSetLayer => "<feature record set>"
      case _: GPRecordSet => "<record set>"
      case v => Option(v.getAsText).map(truncateWithEllipsis(_, 4000)).orNull
    }
  }

  private def buildPortalDescription: String = {
    <div>
      <b>
        {ctx.function.name}
        - Result</b> <br/>
      <b>Arguments:</b> <br/>
      <ul>
        {ctx.parameters.params.filter(_.getName != GPParameterAdapter.ContextParamName).map { gpp =>
        <li>
          <b>
            {gpp.getDisplayName}
            :
            {getValueStringSafe(gpp)}
          </b>
        </li>
        }}
      </ul>
      <b>Environment:</b> <br/>
      <ul>
        <li><b>Output Extent: </b>{ctx.parameters.context.extent.map(_.getGeometry).getOrElse("")}</li>
        <li><b>Process Spatial Reference: </b>{ctx.parameters.context.processSR.getOrElse("")}</li>
        <li><b>Output Spatial Reference: </b>{ctx.parameters.context.outSR.getOrElse("")}</li>
        <li><b>Data Store: </b>{dataStoreTypeString}</li>
      </ul>
    </div>.toString
  }

  private def dataStoreTypeString: String = {
    ctx.parameters.context.dataStore.getOrElse[ManagedDataStore.Type](ManagedDataStore.Type.Spatiotemporal).typeString
  }

}
