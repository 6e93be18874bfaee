/*
 * Reads portal settings from the local server's security configuration, either to build a
 * PortalClient or to return this server's ID within the portal. Both public methods first require
 * the server to be federated, then parse the portal properties JSON into an immutable Scala map.
 * Required keys are read with apply, so a missing key throws NoSuchElementException, and a value
 * that is not a String throws ClassCastException.
 */
package com.esri.arcgis.gae.ags.local

import com.esri.arcgis.discovery.admin.SiteManager
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal
import com.esri.arcgis.discovery.util.JSONUtil
import com.esri.arcgis.gae.ags.{Messages, PortalClient}
import org.json4s.DefaultFormats

import scala.collection.JavaConversions._

object LocalWebGISInfo {

  implicit val formats = DefaultFormats // Brings in default date formats etc.

  /**
   * Shared guard: it throws the localized SERVER_NOT_FEDERATED message before any portal
   * properties are read.
   */
  private def checkFederated(): Unit = {
    if (!SiteManager.getInstance.getSecurityManager.isFederatedServer) {
      throw Messages("SERVER_NOT_FEDERATED").asException()
    }
  }

  def createPortalClient(token: String, referrer: String): PortalClient = {
    checkFederated()
    val config = SiteManager.getInstance.getSecurityManager.getSecurityConfig
    val props = JSONUtil.toMap(config.getPortalProperties).toMap
    val portalUrl = props(ArcGISPortal.PORTAL_URL_PROP).asInstanceOf[String]
    // Falls back to the portal URL when no private URL is configured
    val portalPrivateUrl = props.getOrElse(ArcGISPortal.PORTAL_PRIVATE_URL_PROP, portalUrl).asInstanceOf[String]
    // Casting an Option is unchecked because of erasure, so a non-string value passes here and
    // fails only where it is later used as a String.
    val portalSecretKey = props.get(ArcGISPortal.PORTAL_SECRET_KEY_PROP).asInstanceOf[Option[String]]
    val webgisServerTrustKey = props.get("webgisServerTrustKey").asInstanceOf[Option[String]]
    // The client is given the private URL, not portalUrl, unless no private URL exists, in which
    // case both are the same.
    new PortalClient(portalPrivateUrl, token, referrer, portalSecretKey, webgisServerTrustKey)
  }

  def getSelfID: String = {
    checkFederated()
    val config = SiteManager.getInstance.getSecurityManager.getSecurityConfig
    val props = JSONUtil.toMap(config.getPortalProperties).toMap
    props(ArcGISPortal.SERVER_ID_PROP).asInstanceOf[String]
  }

}
