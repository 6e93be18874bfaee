/*
 * Factory returning a layer input handler when it accepts the URI, otherwise None.
 */
package com.esri.arcgis.gae.ags.layer.input

import java.net.URI

import com.esri.arcgis.gae.ags.WebGISContext

trait GPLayerInputHandlerFactory {
  def tryGet(uri: URI, options: LayerInputOptions, webgis: WebGISContext): Option[GPLayerInputHandler]
}
