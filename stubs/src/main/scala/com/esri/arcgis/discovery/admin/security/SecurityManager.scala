// Stand-in for the GP server's security settings (com.esri.arcgis.discovery.admin.security).
package com.esri.arcgis.discovery.admin.security

import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal
import com.esri.arcgis.discovery.json.JSONObject
import com.esri.arcgis.discovery.util.SiteConfig
import org.json4s._

/**
 * The server's federation with its portal: federated when site.json has `server.federated` true;
 * the portal properties come from the `portal` and `server` sections.
 */
class SecurityManager private[security] (federated: Boolean, config: SecurityConfig) {

  def isFederatedServer: Boolean = federated

  def getSecurityConfig: SecurityConfig = config
}

object SecurityManager {
  private[discovery] def fromSite(site: JValue): SecurityManager = {
    val portal = site \ "portal"
    val server = site \ "server"
    def optional(section: JValue, key: String, prop: String): List[JField] = section \ key match {
      case JString(s) => List(prop -> JString(s))
      case _ => Nil
    }
    val props = JObject(
      List[JField](
        ArcGISPortal.PORTAL_URL_PROP -> JString(SiteConfig.string(portal, "url")),
        ArcGISPortal.PORTAL_PRIVATE_URL_PROP -> JString(SiteConfig.string(portal, "privateUrl")),
        ArcGISPortal.SERVER_ID_PROP -> JString(SiteConfig.string(server, "id"))
      ) ++ optional(portal, "secretKey", ArcGISPortal.PORTAL_SECRET_KEY_PROP) ++
        optional(server, "trustKey", "webgisServerTrustKey")
    )
    val federated = server \ "federated" == JBool(true)
    new SecurityManager(federated, new SecurityConfig(new JSONObject(props)))
  }
}

/** The security settings: the portal properties. */
class SecurityConfig private[security] (portalProperties: JSONObject) {
  def getPortalProperties: JSONObject = portalProperties
}
