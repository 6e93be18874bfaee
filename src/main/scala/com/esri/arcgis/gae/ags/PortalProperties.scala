/*
 * Groups the portal addresses, the server ID and the optional keys into one immutable value.
 */
package com.esri.arcgis.gae.ags

case class PortalProperties(portalUrl: String,
                            portalPrivateUrl: String,
                            selfServerID: String,
                            portalSecretKey: Option[String],
                            webgisServerTrustKey: Option[String]
                           )
