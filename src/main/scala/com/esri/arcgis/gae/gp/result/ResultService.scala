/*
 * Immutable record naming a result service, its URL and optional portal item id.
 */
package com.esri.arcgis.gae.gp.result

case class ResultService(serviceName: String, serviceUrl: String, portalItemId: Option[String])
