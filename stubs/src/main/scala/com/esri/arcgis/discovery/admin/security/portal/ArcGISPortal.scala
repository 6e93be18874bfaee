// Stand-in for the GP server's portal property names (com.esri.arcgis.discovery.admin.security.portal).
package com.esri.arcgis.discovery.admin.security.portal

/** The keys of the portal properties of the security settings. */
object ArcGISPortal {
  val PORTAL_URL_PROP = "portalUrl"
  val PORTAL_PRIVATE_URL_PROP = "privatePortalUrl"
  val PORTAL_SECRET_KEY_PROP = "portalSecretKey"
  val SERVER_ID_PROP = "serverId"
}
