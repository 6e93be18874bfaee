package com.esri.arcgis.gae.ags.local

import com.esri.arcgis.discovery.admin.SiteManager
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal
import com.esri.arcgis.discovery.util.JSONUtil
import com.esri.arcgis.gae.ags._
import org.json4s.DefaultFormats

import scala.collection.JavaConversions._

object LocalWebGISUtil {

  implicit val formats = DefaultFormats

  private def checkFederated() = {
    if (!SiteManager.getInstance().getSecurityManager.isFederatedServer) {
      throw Messages("SERVER_NOT_FEDERATED").asException()
    }
  }

  def createPortalClient(token: String, referrer: String): PortalClient = {
    // Each call rereads the current security config; nothing is cached.
    val props = getPortalProperties
    new PortalClient(props.portalPrivateUrl, token, referrer, props.portalSecretKey, props.webgisServerTrustKey)
  }

  def getPortalProperties: PortalProperties = {
    // Throws SERVER_NOT_FEDERATED before any portal settings are read on a non-federated server.
    checkFederated()
    val config = SiteManager.getInstance().getSecurityManager.getSecurityConfig
    // Convert the java map that comes back into a scala immutable.Map
    val props:Map[String,AnyRef] = JSONUtil.toMap(config.getPortalProperties).toMap
    // Required keys are read with apply and throw if missing; the private URL falls back to the
    // portal URL, and the secret key and trust key are optional.
    val portalUrl = props(ArcGISPortal.PORTAL_URL_PROP).asInstanceOf[String]
    val privateUrl = props.get(ArcGISPortal.PORTAL_PRIVATE_URL_PROP).map(_.asInstanceOf[String]).getOrElse(portalUrl)
    val secretKey = props.get(ArcGISPortal.PORTAL_SECRET_KEY_PROP).asInstanceOf[Option[String]]
    val serverId = props(ArcGISPortal.SERVER_ID_PROP).asInstanceOf[String]
    val trustKey = props.get("webgisServerTrustKey").asInstanceOf[Option[String]]
    PortalProperties(portalUrl, privateUrl, serverId, secretKey, trustKey)
  }
}
