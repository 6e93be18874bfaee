package com.esri.arcgis.gae.ags

import com.esri.arcgis.gae.ags.local.LocalWebGISUtil
import com.esri.arcgis.gae.l10n.LocalizableLogger
import com.esri.arcgis.st.time.Duration
import org.json4s.JString
import scala.collection.mutable
import scala.ref.WeakReference
import scala.util.{Failure, Success}
import java.util.UUID

object WebGISContext {

  private val log = LocalizableLogger.forClass[WebGISContext]

  val ConfigKey = "webgis.id"

  /**
   * Weak references let a context be garbage collected while still registered, and entries are
   * keyed by the context's uuid.
   */
  private val references = mutable.HashMap.empty[String, WeakReference[WebGISContext]]

  private def addReference(webgis: WebGISContext): Unit = references.synchronized {
    // Remove entries with cleared references
    references.retain( (k, v) => v.underlying.get != null )
    references.put(webgis.uuid, WeakReference[WebGISContext](webgis))
  }

  def apply(portal: PortalClient, selfServerID: String): WebGISContext = {
    new GenericWebGISContext(portal, selfServerID)
  }

  def apply(webgisId: String): WebGISContext = {
    // Fails both for an unknown id and for one whose context has already been collected.
    references.synchronized(references.get(webgisId)).flatMap(_.get).getOrElse(sys.error("Invalid webgis handle"))
  }

  def fromCurrentMachine(credentials: Credentials): WebGISContext = {
    val props = LocalWebGISUtil.getPortalProperties

    val (token, referrer) = credentials match {
      case Credentials.UserPass(username, password) =>
        // Handle the case where a user provides a username and password
        val token = PortalClient.generateToken(props.portalPrivateUrl, username, password, "geoanalytics", ignoreCert = false).get
        (token, "geoanalytics")
      case Credentials.Token(token, referrer) =>
        (token, referrer)
      }

    val portalClient = new PortalClient(props.portalPrivateUrl, token, referrer, props.portalSecretKey, props.webgisServerTrustKey)
    WebGISContext(portalClient, props.selfServerID)
  }

  private[gae] def emulateGAServerMachine(portalPrivateUrl: String, credentials: Credentials): WebGISContext = {
    val (token, referrer) = credentials match {
      case Credentials.UserPass(username, password) =>
        // Handle the case where a user provides a username and password
        val token = PortalClient.generateToken(portalPrivateUrl, username, password, "geoanalytics", ignoreCert = false).get
        (token, "geoanalytics")
      case Credentials.Token(token, referrer) =>
        (token, referrer)
    }

    // Fetch servers from the portal
    val serverInfos = PortalClient(portalPrivateUrl, token, referrer, None, None).getServerInfos

    // Prefer a GeoAnalytics server, otherwise default to the hosting server
    val emulatedServer = serverInfos.find { _.serverFunction.contains("GeoAnalytics") }
      .orElse { serverInfos.find { _.isHosted }
    } getOrElse {
      throw new IllegalStateException("Failed to find server for emulation")
    }

    // Fetch the secret key and trust key from the emulated server's security config and build the portal client
    val configUrl = emulatedServer.adminUrl + "/admin/security/config"
    RestUtil.post(configUrl, Some(token), Some(referrer), ignoreCert = false)(RestUtil.ResponseHandler.jsonResponseHandler) match {
      case Success(result) =>
        implicit val formats = org.json4s.DefaultFormats
        // A key that is missing or not a string becomes None, so the client is built without it.
        val portalSecretKey = result \ "portalProperties" \ "portalSecretKey" match {
          case JString(string) => Some(string)
          case _ => None
        }
        val webgisServerTrustKey = result \ "portalProperties" \ "webgisServerTrustKey" match {
          case JString(string) => Some(string)
          case _ => None
        }
        val portalClient = new PortalClient(portalPrivateUrl, token, referrer, portalSecretKey, webgisServerTrustKey)
        WebGISContext(portalClient, emulatedServer.id)
      case Failure(e) =>
        throw new Exception("Failed to fetch security config from emulated server", e)
    }
  }

}

trait WebGISContext {
  /**
   * The uuid must be assigned before registering, because addReference reads it as the map key;
   * swapping these lines would register under null.
   */
  private val uuid = UUID.randomUUID().toString
  WebGISContext.addReference(this)

  def id: String = uuid

  def self: TrustedServerClient

  def hostingServer: TrustedServerClient

  def portal: PortalClient

}

class GenericWebGISContext(val portal: PortalClient, selfServerID: String) extends WebGISContext {

  private val log = LocalizableLogger.forClass[GenericWebGISContext]

  /**
   * Servers are looked up on first access, not at construction, and a thrown ServerNotFound or
   * HostingServerNotFound is retried on the next access.
   */
  lazy val (self, hostingServer) = {
    // Get the infos for the servers the portal knows about
    val serverInfos = portal.getServerInfos
    // Find info for this server and the hosting server
    val selfInfo = serverInfos.find { info => info.id == selfServerID }.getOrElse(throw new ServerNotFound(selfServerID))
    val hostingInfo = serverInfos.find { info => info.isHosted }.getOrElse(throw new HostingServerNotFound)

    // Build the trusted server clients for this server and the hosting server.
    val selfClient = portal.getServerClient(selfInfo, None)
    // When this server is itself the hosting server, its client is reused rather than requesting a
    // second token.
    val hostingClient = if (hostingInfo.id == selfServerID) selfClient
    else {
      log.debug("Generating new token to access the hosting server from this federated server")
      // Request a new token valid for two weeks
      portal.getServerClient(hostingInfo, Some(Duration.weeks(2)))
    }
    (selfClient, hostingClient)
  }

}
