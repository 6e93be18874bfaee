/*
 * AGSException whose PORTAL_LAYER_URL_NOT_SUPPORTED message is given the rejected uri as its only
 * argument.
 */
package com.esri.arcgis.gae.ags

case class UnsupportedLayerURI(uri: String) extends AGSException(
  Messages("PORTAL_LAYER_URL_NOT_SUPPORTED", Seq(uri))
)
