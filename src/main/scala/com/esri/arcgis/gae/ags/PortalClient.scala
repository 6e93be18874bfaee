/*
 * Wraps calls to a Portal's sharing REST API, turning JSON replies into small case classes or
 * plain values. Every instance call goes through the private post, which prefixes portalUrl, sends
 * the token and referrer, adds a serverKey header when a portal secret key is set, and rethrows
 * any failure. Paths under a user's content use userName, which is fetched once from
 * community/self the first time it is needed and then cached. Server clients are built from the
 * server list, either reusing the Portal token or getting a fresh server token first. The
 * companion also issues Portal tokens from a username and password.
 */
package com.esri.arcgis.gae.ags

import com.esri.arcgis.gae.ags.PortalClient._
import com.esri.arcgis.gae.ags.RestUtil.ResponseHandler.jsonResponseHandler
import com.esri.arcgis.gae.ags.RestUtil.{ServerException, assertResponseSuccess, post}
import com.esri.arcgis.gae.l10n.LocalizableLogger
import com.esri.arcgis.st.time.Duration
import org.json4s.jackson.parseJson
import org.json4s.{DefaultFormats, JArray, JString, JValue}

import scala.util.{Failure, Success, Try}

private[gae] object PortalClient {
  private val log = LocalizableLogger.forClass[PortalClient]

  def apply(portalUrl: String,
            token: String,
            referrer: String,
            portalSecretKey: Option[String],
            webgisServerTrustKey: Option[String]) = new PortalClient(portalUrl, token, referrer, portalSecretKey, webgisServerTrustKey)

  /**
   * The Portal expects expiration in minutes, so the duration's offset from now is divided by
   * 60000. An offset of 604,800,000 ms gives "10080". A reply without a string token, or a failed
   * post, ends as a Failure of the returned Try.
   */
  def generateToken(portalUrl: String,
                    username: String,
                    password: String,
                    referrer: String,
                    tokenDuration: Duration = Duration.weeks(1),
                    ignoreCert: Boolean = false): Try[String] = Try {

    log.debug(s"Generating portal token for $username with referrer $referrer")

    val params = Map(
      "username" -> username,
      "password" -> password,
      "referer" -> referrer,
      "expiration" -> (tokenDuration.getOffsetMillis(System.currentTimeMillis()) / 60000).toString
    )

    post[JValue](portalUrl + "/sharing/generateToken", postParams = params, ignoreCert = ignoreCert)(jsonResponseHandler) match {
      case Success(x) => x \ "token" match {
        case JString(token) => token
        case _ => throw new Exception("Portal token missing")
      }
      case Failure(e) => throw e
    }
  }

  def isPortalProxyUrl(portalPrivateUrl: String, servicePrivateUrl: String) =
    servicePrivateUrl.matches(portalPrivateUrl + ".*/sharing(/rest)?/servers/.*")

  /**
   * These are used as extractors in createService, so each must match the whole error string. The
   * first two capture the service name. The third captures nothing, so the name is taken from
   * createParameters instead.
   */
  private object errorPatterns {
    val serviceExists =
      """.*?Service name '(.*?)' already exists for.*?""".r
    val serviceNameInvalid =
      """.*Invalid name '(.*?)' found in input publish parameters.*""".r
    val serviceNameInvalidChar =
      """.*Service name is invalid. The name contains illegal character '.*?'.*""".r
  }

  case class ServerInfo(
    id: String,
    name: String,
    url: String,
    isHosted: Boolean,
    adminUrl: String,
    serverRole: Option[String],
    serverFunction: Option[String])

  case class UserInfo(username: String, fullName: String, role: String)
  case class CreateServiceResult(encodedServiceURL: String, serviceItemId: String)
  case class CreateItemResult(success: Boolean, id: String, folder: String)
  case class CreateStatusResult(status: String, statusMessage: String, itemId: String)

}

class PortalClient(val portalUrl: String,
                   val token: String,
                   val referrer: String,
                   val portalSecretKey: Option[String],
                   val webgisServerTrustKey: Option[String]) {

  private implicit val formats = DefaultFormats

  /**
   * This holds one entry when portalSecretKey is set and is empty otherwise.
   */
  private val requestHeaders = Seq(
    portalSecretKey.map("serverKey" -> _)
  ).flatten.toMap

  /**
   * This makes a new request on every call, unlike userName, which keeps the first result.
   */
  def userInfo = post("/sharing/rest/community/self").extract[UserInfo]

  lazy val userName = userInfo.username

  /**
   * A null value is passed through unchanged. A text of 70,000 characters becomes its first
   * 65,535.
   */
  private def ensureTextMaxLength(text: String, length: Int) = {
    if (text == null) null
    else if (text.length >= length) text.substring(0, length)
    else text
  }

  def createService(createParameters: String,
                    outputType: String,
                    description: String,
                    tags: String,
                    snippet: String) = {
    val path = s"/sharing/rest/content/users/$userName/createService"
    val params = Map(
      "createParameters" -> createParameters,
      "outputType" -> outputType,
      "description" -> ensureTextMaxLength(description, 65535),
      "tags" -> tags,
      "snippit" -> snippet
    )
    // Only a ServerException holding exactly one error string is inspected. The three patterns are
    // tried in order, and the first match throws a localized exception. If none matches, the
    // original exception is rethrown, and any other exception propagates untouched.
    try {
      post(path, params).extract[CreateServiceResult]
    } catch {
      case e@ServerException(error :: Nil, _) =>
        error match {
          case errorPatterns.serviceExists(serviceName) =>
            throw Messages("PORTAL_SERVICE_ALREADY_EXISTS",
              Map("serviceName" -> serviceName)).asException()

          case _ =>
        }
        error match {
          case errorPatterns.serviceNameInvalid(serviceName) =>
            throw Messages("PORTAL_SERVICE_NAME_INVALID",
              Map("serviceName" -> serviceName)).asException()

          case _ =>
        }
        error match {
          case errorPatterns.serviceNameInvalidChar() =>
            // The name comes from the createParameters JSON "name" field, or "N/A" if it is absent
            // or not a string.
            val serviceName = parseJson(createParameters) \ "name" match {
              case JString(s) =>
                s
              case _ =>
                "N/A"
            }
            throw Messages("PORTAL_SERVICE_NAME_INVALID",
              Map("serviceName" -> serviceName)
            ).asException()

          case _ =>
        }
        throw e
    }
  }

  def createItem(dataUrl: String,
                 fileType: String,
                 title: String,
                 tags: String,
                 overwrite: String) = {

    val path = s"/sharing/rest/content/users/$userName/addItem"
    val params = Map(
      "dataUrl" -> dataUrl,
      "type" -> fileType,
      "title" -> title,
      "tags" -> tags,
      "overwrite" -> overwrite
    )
    post(path, params).extract[CreateItemResult]
  }

  /**
   * A missing jobType is sent as an empty string. Any failure, including a failed extraction, is
   * rethrown wrapped as a PORTAL_EXCEPTION message.
   */
  def getStatus(jobId: String, jobType: Option[String] = None) = {

    val path = s"/sharing/rest/content/users/$userName/items/$jobId/status"
    val params = Map(
      "jobType" -> jobType.getOrElse("")
    )
    try {
      post(path, params).extract[CreateStatusResult]
    } catch {
      case e: Throwable =>
        throw Messages("PORTAL_EXCEPTION", Map("exception" -> e)).asException()
    }
  }

  /**
    * Compute the Portal's private URL for a given service from the Portal's internal URL.
    *
    * @param externalUrl Service Url.
    */
  def getPrivateUrl(externalUrl: String) = {
    val path = "/sharing/rest/portals/self/servers/computePrivateServiceUrl"
    val params = Map(
      "f" -> "json",
      "serviceUrl" -> externalUrl,
      "token" -> token
    )
    // The token goes in both as a form parameter and through post's own token argument.
    val result = post(path, params)

    // This gives None when the field is missing or not a string, instead of throwing.
    result \ "privateServiceUrl" match {
      case JString(x) => Some(x)
      case _ => None
    }
  }

  def deleteItem(item: String) = {
    val path = "/sharing/rest/content/users/" + userName + "/deleteItems"
    val params = Map(
      "items" -> item
    )
    val result = post(path, params)
    // Only the first element of the results array is checked, which fits a single item id.
    assertResponseSuccess((result \ "results") (0))
  }

  def getItemDefinition(item: String): Map[String, Any] = {
    val path = s"/sharing/rest/content/users/$userName/items/$item"
    val result = post(path, Map.empty)
    assertResponseSuccess(result)
    (result \ "item").extract[Map[String,Any]]
  }

  /**
   * The Manifest lets the type pattern test the runtime value against T. A missing property, or
   * one of another type, yields None.
   */
  def getItemDefinitionProperty[T](item: String, property: String)(implicit mf: Manifest[T]): Option[T] = {
    getItemDefinition(item).get(property) match {
      case Some(x:T) => Some(x)
      case _ => None
    }
  }

  def updateItemDefinitionProperty(item: String, property: String, value: String) {
    updateItemDefinitionProperties(item, Map(property -> value))
  }

  def updateItemDefinitionProperties(item: String, updatedProperties: Map[String, String]) = {
    val path = s"/sharing/rest/content/users/$userName/items/$item/update"
    // Each map entry is sent directly as a form parameter of the update call.
    val result = post(path, updatedProperties)
    assertResponseSuccess(result)
  }

  /**
    * Generate token for server.
    *
    * @param serverUrl     URL to site root, e.g. https://webadaptor.example/arcgis
    * @param tokenDuration how long the token should live
    *
    */
  def generateServerToken(serverUrl: String, tokenDuration: Duration) = {
    val path = "/sharing/generateToken"
    // Unlike generateToken, expiration here comes from the duration's average length in minutes,
    // not its offset from now.
    val postParams = Map(
      "serverUrl" -> serverUrl,
      "expiration" -> (tokenDuration.getAverageMilliseconds / 60000).toString
    )
    post(path, postParams) \ "token" match {
      case JString(newToken) => newToken
      case _ => throw new GenerateTokenFailed(new Exception("'token' not found in REST response"))
    }
  }

  def getHostingServerClient(withNewToken: Option[Duration] = None) = {
    // The first server flagged hosted, in the Portal's list order, is used.
    val serverInfo = getServerInfos.find(_.isHosted).getOrElse(throw new HostingServerNotFound)
    getServerClient(serverInfo, withNewToken)
  }

  def getServerClient(serverID: String, withNewToken: Option[Duration] = None): TrustedServerClient = {
    val serverInfo = getServerInfos.find(_.id == serverID).getOrElse(throw new ServerNotFound(serverID))
    getServerClient(serverInfo, withNewToken)
  }

  def getServerClient(serverInfo: ServerInfo, withNewToken: Option[Duration]): TrustedServerClient = {

    // Append "/admin" to url.
    val serverAdminURL = serverInfo.adminUrl + "/admin"

    // If necessary, generate a new server token; otherwise use the Portal token.
    val serverClientToken = withNewToken match {
      case Some(newTokenDuration) =>
        // The token is requested for the bare admin URL, while the client itself is given the URL
        // with "/admin". Any failure reaches the caller as GenerateTokenFailed.
        Try(generateServerToken(serverInfo.adminUrl, newTokenDuration)) match {
          case Success(r) => r
          case Failure(e) => throw new GenerateTokenFailed(e)
        }
      case None =>
        token
    }
    TrustedServerClient(serverClientToken, referrer, serverAdminURL, serverInfo.id, webgisServerTrustKey)
  }

  def getServerInfos = {
    // A reply without a "servers" array gives an empty list instead of an error.
    post("/sharing/portals/self/servers") \ "servers" match {
      case servers: JArray => servers.extract[Seq[ServerInfo]]
      case _ => Nil
    }
  }

  /**
   * Failures are rethrown rather than returned, so callers get a JValue or an exception, never a
   * Try.
   */
  private def post(path: String, postParams: Map[String, String] = Map()): JValue = {
    RestUtil.post[JValue](portalUrl + path, Some(token), Some(referrer), postParams, requestHeaders, false)(jsonResponseHandler) match {
      case Success(x) => x
      case Failure(e) => throw e
    }
  }
}
