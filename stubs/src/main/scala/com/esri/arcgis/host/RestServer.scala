// Stand-in for the portal's and the GP server's REST endpoints: one small HTTP server on 127.0.0.1
// (the JDK's com.sun.net.httpserver) serving the calls the project makes, with its state in the
// site's runtime folder.
package com.esri.arcgis.host

import java.io.File
import java.net.{URL, URLDecoder, InetSocketAddress}
import java.nio.charset.StandardCharsets.{ISO_8859_1, UTF_8}
import java.nio.file.{Files, StandardCopyOption}
import java.security.SecureRandom
import java.util.concurrent.Executors

import com.esri.arcgis.discovery.admin.SiteManager
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal
import com.esri.arcgis.discovery.util.SiteConfig
import com.sun.net.httpserver.{Headers, HttpExchange, HttpServer}
import org.json4s._
import org.json4s.jackson.JsonMethods

import scala.util.control.NonFatal

/**
 * The portal and server REST stand-in. [[start]] serves, once per JVM, the portal at the portal URLs
 * of site.json and the server at its server URLs (all on 127.0.0.1). Every call but a user's
 * `generateToken` needs a token this stand-in issued (tokens are kept in `rest/tokens.json` of the
 * runtime folder, so a later run accepts them); when site.json sets `portal.secretKey` or
 * `server.trustKey`, a request sending the `serverKey` or `webgisServerTrustKey` header must send that
 * key. The portal's proxy to its server's services (`/sharing[/rest]/servers/<server id>/...`) needs the
 * `serverKey` header and a portal token; the geocode service at the site's `geocodeService.anonymousUrl`
 * needs no token, nor do the remote feature services at the site's `remoteServices.url` (RemoteRest).
 * Errors are answered, as the REST convention has it, with HTTP 200 and
 * `{"error":{"code":..,"message":..,"details":[..]}}`.
 */
object RestServer {

  private var servers: Seq[HttpServer] = Nil

  /** Starts the server on the ports of the site's portal and server URLs; later calls do nothing. */
  def start(): Unit = synchronized {
    if (servers.isEmpty) {
      val ports = (Site.portalUrls ++ Site.serverUrls ++ GeocodeRest.anonymousUrl ++ RemoteRest.url).map { url =>
        if (url.getHost != "127.0.0.1" && url.getHost != "localhost")
          throw new IllegalStateException(s"site.json: $url is not on 127.0.0.1")
        if (url.getPort < 0) url.getDefaultPort else url.getPort
      }.distinct
      val executor = Executors.newSingleThreadExecutor { r: Runnable =>
        val t = new Thread(r, "rest-stand-in")
        t.setDaemon(true)
        t
      }
      val created = ports.map { port =>
        val server = try HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0) catch {
          case e: java.net.BindException => throw new IllegalStateException(s"port $port of 127.0.0.1 is taken", e)
        }
        server.createContext("/", exchange => handle(exchange))
        server.setExecutor(executor)
        server
      }
      // Started from a daemon thread, the servers' own threads are daemons: the JVM ends when its work ends.
      val starter = new Thread(() => created.foreach(_.start()))
      starter.setDaemon(true)
      starter.start()
      starter.join()
      servers = created
    }
  }

  /** A REST error: answered as `{"error":{"code":code,"message":message,"details":details}}`. */
  private[host] case class RestError(code: Int, message: String, details: Seq[String] = Nil) extends Exception(message)

  private[host] def fail(code: Int, message: String, details: String*): Nothing = throw RestError(code, message, details)

  /** A request: its path, its form and query parameters, and its uploaded files' text by part name. */
  private[host] class Request(val path: String, val params: Map[String, String], val files: Map[String, String],
                              headers: Headers) {
    def param(name: String): Option[String] = params.get(name).filter(_.nonEmpty)

    def required(name: String): String = param(name).getOrElse(fail(400, s"'$name' is required"))

    def header(name: String): Option[String] = Option(headers.getFirst(name))
  }

  /** The site's portal, server and user, from site.json. */
  private[host] object Site {
    private val site = SiteConfig.json

    private def url(section: String, key: String): String = SiteConfig.string(site \ section, key).stripSuffix("/")

    val portalUrl: String = url("portal", "url")
    val portalPrivateUrl: String = url("portal", "privateUrl")
    val serverUrl: String = url("server", "url")
    val serverAdminUrl: String = url("server", "adminUrl")
    val server: JValue = site \ "server"
    val serverId: String = SiteConfig.string(server, "id")
    val user: JValue = site \ "portal" \ "user"
    val username: String = SiteConfig.string(user, "username")

    lazy val portalUrls: Seq[URL] = Seq(portalUrl, portalPrivateUrl).distinct.map(new URL(_))
    lazy val serverUrls: Seq[URL] = Seq(serverUrl, serverAdminUrl).distinct.map(new URL(_))

    private lazy val portalProperties = SiteManager.getInstance().getSecurityManager.getSecurityConfig.getPortalProperties
    lazy val portalSecretKey: Option[String] = Option(portalProperties.optString(ArcGISPortal.PORTAL_SECRET_KEY_PROP, null))
    lazy val serverTrustKey: Option[String] = Option(portalProperties.optString("webgisServerTrustKey", null))
  }

  private val random = new SecureRandom

  private[host] def newId(bytes: Int): String = {
    val b = new Array[Byte](bytes)
    random.nextBytes(b)
    b.map("%02x".format(_)).mkString
  }

  private def tokensFile = new File(stateDir, "tokens.json")

  /** Issues a token of `kind` ("portal" or "server") for `user`, valid for `minutes`; its expiry time. */
  private[host] def issueToken(user: String, kind: String, minutes: Long): (String, Long) = synchronized {
    val now = System.currentTimeMillis
    val token = newId(32)
    val expires = now + minutes * 60000L
    val kept = readJson(tokensFile) match {
      case Some(JObject(fields)) => fields.filter { case (_, t) => t \ "expires" match {
        case JInt(e) => e > now
        case _ => false
      } }
      case _ => Nil
    }
    writeJson(tokensFile, JObject(kept :+ (token -> JObject("user" -> JString(user), "kind" -> JString(kind),
      "expires" -> JInt(expires)))))
    (token, expires)
  }

  /** The user of the request's token; portal calls take only portal tokens. */
  private def authenticate(req: Request, portal: Boolean): String = {
    val token = req.param("token").getOrElse(fail(499, "Token Required."))
    val entry = synchronized(readJson(tokensFile)).map(_ \ token).getOrElse(JNothing)
    (entry \ "user", entry \ "kind", entry \ "expires") match {
      case (JString(user), JString(kind), JInt(expires))
        if expires > System.currentTimeMillis && (kind == "portal" || !portal) => user
      case _ => fail(498, "Invalid token.")
    }
  }

  private def handle(exchange: HttpExchange): Unit = {
    val body = try render(route(parse(exchange))) catch {
      case RestError(code, message, details) => render(errorJson(code, message, details))
      case NonFatal(e) => render(errorJson(500, String.valueOf(e.getMessage), Nil))
    }
    val bytes = body.getBytes(UTF_8)
    exchange.getResponseHeaders.set("Content-Type", "application/json; charset=utf-8")
    exchange.sendResponseHeaders(200, if (bytes.isEmpty) -1 else bytes.length)
    if (bytes.nonEmpty) exchange.getResponseBody.write(bytes)
    exchange.close()
  }

  private def errorJson(code: Int, message: String, details: Seq[String]): JValue =
    JObject("error" -> JObject("code" -> JInt(code), "message" -> JString(message),
      "details" -> JArray(details.map(JString(_)).toList)))

  private val PortalProxy = """/sharing(?:/rest)?/servers/([^/]+)(/rest/services/.+)""".r

  /** The answer to a request. */
  private def route(req: Request): JValue = {
    def under(bases: Seq[URL]): Option[String] = bases.map(_.getPath.stripSuffix("/")).collectFirst {
      case base if req.path.startsWith(base + "/") => req.path.substring(base.length)
    }
    (under(Site.portalUrls).filter(_.startsWith("/sharing/")), under(Site.serverUrls)) match {
      case (Some(PortalProxy(serverId, rest)), _) =>
        if (Site.portalSecretKey.isEmpty || req.header("serverKey") != Site.portalSecretKey) fail(403, "Invalid serverKey.")
        val user = authenticate(req, portal = true)
        if (serverId != Site.serverId) fail(404, s"Server '$serverId' does not exist.")
        ServerRest.handle(rest, req, user)
      case (Some(rest), _) =>
        checkKey(req, "serverKey", Site.portalSecretKey)
        if (rest == "/sharing/generateToken" && req.param("serverUrl").isEmpty) PortalRest.userToken(req)
        else PortalRest.handle(rest, req, authenticate(req, portal = true))
      case (None, Some(rest)) =>
        checkKey(req, "webgisServerTrustKey", Site.serverTrustKey)
        ServerRest.handle(rest, req, authenticate(req, portal = false))
      case _ => under(GeocodeRest.anonymousUrl.toSeq).filter(GeocodeRest.isService) match {
        case Some(rest) => GeocodeRest.handle(rest, req)
        case None => under(RemoteRest.url.toSeq) match {
          case Some(rest) => RemoteRest.handle(rest, req)
          case None => fail(404, "Not found: " + req.path)
        }
      }
    }
  }

  private def checkKey(req: Request, header: String, key: Option[String]): Unit =
    for (k <- key; sent <- req.header(header) if sent != k) fail(403, s"Invalid $header.")

  private def parse(exchange: HttpExchange): Request = {
    val uri = exchange.getRequestURI
    val body = exchange.getRequestBody.readAllBytes()
    val contentType = Option(exchange.getRequestHeaders.getFirst("Content-Type")).getOrElse("")
    val query = form(Option(uri.getRawQuery).getOrElse(""))
    val (params, files) =
      if (contentType.startsWith("multipart/form-data")) multipart(body, contentType)
      else (form(new String(body, UTF_8)), Map.empty[String, String])
    new Request(uri.getPath, query ++ params, files, exchange.getRequestHeaders)
  }

  private def form(text: String): Map[String, String] = text.split("&").filter(_.nonEmpty).map { pair =>
    val (k, v) = pair.span(_ != '=')
    URLDecoder.decode(k, "UTF-8") -> URLDecoder.decode(v.drop(1), "UTF-8")
  }.toMap

  /** The fields and the files (as UTF-8 text) of a multipart form body. */
  private def multipart(body: Array[Byte], contentType: String): (Map[String, String], Map[String, String]) = {
    val boundary = "--" + contentType.split(";").map(_.trim).find(_.startsWith("boundary="))
      .map(_.stripPrefix("boundary=").stripPrefix("\"").stripSuffix("\"")).getOrElse(fail(400, "multipart boundary missing"))
    val parts = new String(body, ISO_8859_1).split(java.util.regex.Pattern.quote(boundary)).toSeq
      .drop(1).takeWhile(!_.startsWith("--")).flatMap { part =>
        val headerEnd = part.indexOf("\r\n\r\n")
        if (headerEnd < 0) None else {
          val headers = part.substring(0, headerEnd)
          val content = new String(part.substring(headerEnd + 4).stripSuffix("\r\n").getBytes(ISO_8859_1), UTF_8)
          """name="([^"]*)"""".r.findFirstMatchIn(headers).map(m => (m.group(1), headers.contains("filename="), content))
        }
      }
    (parts.filter(!_._2).map(p => p._1 -> p._3).toMap, parts.filter(_._2).map(p => p._1 -> p._3).toMap)
  }

  /** The folder of this stand-in's state in the runtime folder. */
  private[host] def stateDir: File = new File(SiteConfig.runtimeDir, "rest")

  private[host] def render(json: JValue): String = JsonMethods.compact(JsonMethods.render(json))

  private[host] def parseJson(text: String, what: String): JValue =
    try JsonMethods.parse(text) catch { case NonFatal(e) => fail(400, s"'$what' is not valid JSON") }

  private[host] def readJson(file: File): Option[JValue] =
    if (file.isFile) Some(JsonMethods.parse(new String(Files.readAllBytes(file.toPath), UTF_8))) else None

  /** Writes the file whole (a temporary file moved in place), so a reader never sees half of it. */
  private[host] def writeJson(file: File, json: JValue): Unit = {
    file.getParentFile.mkdirs()
    val tmp = new File(file.getParentFile, file.getName + ".tmp")
    Files.write(tmp.toPath, JsonMethods.pretty(JsonMethods.render(json)).getBytes(UTF_8))
    Files.move(tmp.toPath, file.toPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
  }

  private[host] def string(json: JValue): Option[String] = json match {
    case JString(s) => Some(s)
    case _ => None
  }
}
