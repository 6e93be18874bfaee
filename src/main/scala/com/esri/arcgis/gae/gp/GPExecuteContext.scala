/*
 * Extends GAFunctionContext with the adapter context's function, cleanup and messages. It forwards
 * the WebGIS context, GA context and scratch folder lookups to that adapter context.
 */
package com.esri.arcgis.gae.gp

import com.esri.arcgis.gae.GAContext
import com.esri.arcgis.gae.ags.WebGISContext
import com.esri.arcgis.gae.gp.fn.GAFunctionContext

/**
  * GP additions to GAFunctionContext
  *
  * @param adapterContext Adapter context
  */
private[gp] class GPExecuteContext(adapterContext:GPAdapterContext) extends GAFunctionContext(adapterContext.function, adapterContext.cleanup, adapterContext.messages) {
  override def webgisContext: WebGISContext = adapterContext.webgisContext
  /**
   * Asks the provider on each access instead of keeping a stored context.
   */
  override def gaContext: GAContext = adapterContext.gaContextProvider.getContext
  override def scratchFolder: String = adapterContext.scratchFolder
}
