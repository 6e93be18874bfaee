// Stand-in for the portal's REST endpoints (/sharing/...): tokens, servers, the user, and the
// hosted feature service and added items; items are kept as rest/items/<id>.json in the runtime folder.
package com.esri.arcgis.host

import java.io.File
import java.net.URLEncoder

import com.esri.arcgis.discovery.util.SiteConfig
import com.esri.arcgis.host.RestServer._
import org.json4s._

/** The portal's endpoints, each answering one request of the site's user. */
private[host] object PortalRest {

  private val UserContent = """/sharing/rest/content/users/([^/]+)/(.+)""".r
  private val Item = """items/([^/]+)""".r
  private val ItemUpdate = """items/([^/]+)/update""".r

  /** The answer to a portal request (path after the portal URL) of `user`. */
  def handle(rest: String, req: Request, user: String): JValue = rest match {
    case "/sharing/generateToken" => serverToken(req, user)
    case "/sharing/rest/portals/self/servers/computePrivateServiceUrl" => privateUrl(req.required("serviceUrl"))
    case "/sharing/portals/self/servers" => servers
    case "/sharing/rest/community/self" => self(user)
    case UserContent(owner, op) =>
      if (owner != user) fail(403, "You do not have permissions to access this resource or perform this operation.")
      // Only these user content operations are answered; others the portal offers, such as
      // shareItems, fall through to 404 here.
      op match {
        case "createService" => createService(req, user)
        case "addItem" => addItem(req, user)
        case "deleteItems" => deleteItems(req, user)
        case ItemUpdate(id) => updateItem(id, req, user)
        case Item(id) => JObject("item" -> item(id, user))
        case _ => fail(404, "Not found: " + rest)
      }
    case _ => fail(404, "Not found: " + rest)
  }

  /** `generateToken` with `username` and `password`: a portal token for the site's user. */
  def userToken(req: Request): JValue = {
    val user = Site.user
    if (!req.param("username").contains(Site.username) || !req.param("password").contains(SiteConfig.string(user, "password")))
      fail(400, "Unable to generate token.", "Invalid username or password.")
    tokenJson(issueToken(Site.username, "portal", minutes(req)))
  }

  /** `generateToken` with `serverUrl`: a token for this site's server. */
  private def serverToken(req: Request, user: String): JValue = {
    val url = req.required("serverUrl").stripSuffix("/")
    if (!isUnder(url, Seq(Site.serverUrl, Site.serverAdminUrl)))
      fail(400, "Unable to generate token.", s"'$url' is not a server of this portal.")
    tokenJson(issueToken(user, "server", minutes(req)))
  }

  private def minutes(req: Request): Long =
    req.param("expiration").map(s => try s.toLong catch { case _: NumberFormatException => fail(400, "Invalid expiration.") })
      .filter(_ > 0).getOrElse(60L)

  private def tokenJson(token: (String, Long)): JValue =
    JObject("token" -> JString(token._1), "expires" -> JInt(token._2), "ssl" -> JBool(false))

  private def isUnder(url: String, bases: Seq[String]): Boolean =
    bases.exists(b => url.equalsIgnoreCase(b) || url.toLowerCase.startsWith(b.toLowerCase + "/"))

  /** A URL of this site maps to itself (a public portal URL to the private one); another has none. */
  private def privateUrl(url: String): JValue =
    if (isUnder(url, Seq(Site.portalUrl))) JObject("privateServiceUrl" -> JString(Site.portalPrivateUrl + url.substring(Site.portalUrl.length)))
    else if (isUnder(url, Seq(Site.portalPrivateUrl, Site.serverUrl, Site.serverAdminUrl))) JObject("privateServiceUrl" -> JString(url))
    else JObject()

  /** The site's one server, as site.json describes it. */
  private def servers: JValue = {
    val s = Site.server
    val isHosted = s \ "isHosted" == JBool(true)
    val optional = List("serverRole", "serverFunction").flatMap(k => string(s \ k).map(k -> JString(_)))
    JObject("servers" -> JArray(List(JObject(List[JField](
      "id" -> JString(SiteConfig.string(s, "id")), "name" -> JString(SiteConfig.string(s, "name")),
      "url" -> JString(Site.serverUrl), "adminUrl" -> JString(Site.serverAdminUrl), "isHosted" -> JBool(isHosted)
    ) ++ optional))))
  }

  private def self(user: String): JValue = {
    val u = Site.user
    if (user != Site.username) fail(400, s"User '$user' does not exist.")
    JObject("username" -> JString(user), "fullName" -> JString(SiteConfig.string(u, "fullName")),
      "role" -> JString(SiteConfig.string(u, "role")))
  }

  private def itemFile(id: String): File = new File(new File(stateDir, "items"), id + ".json")

  private def item(id: String, user: String): JObject = readJson(itemFile(id)) match {
    case Some(o: JObject) if o \ "owner" == JString(user) => o
    case _ => fail(400, "Item does not exist or is inaccessible.")
  }

  /**
   * Creates a hosted feature service (in the server's `Hosted` folder) and its portal item, from
   * `createParameters` `{"name", "capabilities", "options": {"dataSourceType"}, "maxRecordCount"}`.
   */
  private def createService(req: Request, user: String): JValue = {
    // Only a hosted feature service can be created: the portal's createService also accepts output
    // types other than featureService, while this stub refuses them with 400.
    if (!req.param("outputType").contains("featureService")) fail(400, "Only outputType 'featureService' is supported.")
    val params = parseJson(req.required("createParameters"), "createParameters")
    val name = string(params \ "name").getOrElse("")
    if (name.isEmpty || name.length > 120) fail(400, s"Invalid name '$name' found in input publish parameters.")
    name.find(c => !(Character.isLetterOrDigit(c) || c == '_')).foreach { c =>
      fail(400, s"Service name is invalid. The name contains illegal character '$c'.")
    }
    val dataSourceType = string(params \ "options" \ "dataSourceType").getOrElse(fail(400, "options.dataSourceType is required."))
    val maxRecordCount = params \ "maxRecordCount" match {
      case JInt(n) => n.toInt
      case _ => 2000
    }
    val id = newId(16)
    val url = ServerRest.createService("Hosted", name, id, string(params \ "capabilities").getOrElse("Query"),
      maxRecordCount, ServerRest.managedStorePath(dataSourceType))
    val now = JInt(System.currentTimeMillis)
    def list(s: Option[String]) = JArray(s.toList.flatMap(_.split(",")).map(_.trim).filter(_.nonEmpty).map(JString(_)))
    writeJson(itemFile(id), JObject(
      "id" -> JString(id), "owner" -> JString(user), "created" -> now, "modified" -> now,
      "name" -> JString(name), "title" -> JString(name), "type" -> JString("Feature Service"),
      "typeKeywords" -> list(Some("ArcGIS Server,Data,Feature Access,Feature Service,Service,Hosted Service")),
      "description" -> JString(req.param("description").getOrElse("")), "tags" -> list(req.param("tags")),
      "snippet" -> JString(req.param("snippit").getOrElse("")), "url" -> JString(url)))
    val encodedUrl = url.stripSuffix(s"/$name/FeatureServer") + "/" + URLEncoder.encode(name, "UTF-8") + "/FeatureServer"
    JObject("encodedServiceURL" -> JString(encodedUrl), "serviceurl" -> JString(url), "serviceItemId" -> JString(id),
      "success" -> JBool(true), "type" -> JString("Feature Service"))
  }

  /**
   * `addItem`: an item of `type` for the data at `dataUrl`, with `title` and `tags`; with `overwrite`
   * true it replaces the user's item of the same title and type.
   */
  private def addItem(req: Request, user: String): JValue = {
    val (kind, title) = (req.required("type"), req.required("title"))
    val existing = if (!req.param("overwrite").exists(_.equalsIgnoreCase("true"))) None
      else Option(new File(stateDir, "items").listFiles).toSeq.flatten.flatMap(f => readJson(f)).collectFirst {
        case o: JObject if o \ "owner" == JString(user) && o \ "type" == JString(kind) && o \ "title" == JString(title) => string(o \ "id").get
      }
    val id = existing.getOrElse(newId(16))
    val now = JInt(System.currentTimeMillis)
    writeJson(itemFile(id), JObject("id" -> JString(id), "owner" -> JString(user), "created" -> now, "modified" -> now,
      "name" -> JString(title), "title" -> JString(title), "type" -> JString(kind), "url" -> JString(req.param("dataUrl").getOrElse("")),
      "tags" -> JArray(req.param("tags").toList.flatMap(_.split(",")).map(_.trim).filter(_.nonEmpty).map(JString(_)))))
    JObject("success" -> JBool(true), "id" -> JString(id), "folder" -> JString(""))
  }

  /** Sets the item's properties given (`typeKeywords` and `tags` as comma lists). */
  private def updateItem(id: String, req: Request, user: String): JValue = {
    val old = item(id, user)
    val changes = (req.params - "f" - "token").toList.map {
      case (k @ ("typeKeywords" | "tags"), v) => k -> JArray(v.split(",").map(_.trim).filter(_.nonEmpty).map(JString(_)).toList)
      case (k, v) => k -> JString(v)
    }
    val kept = old.obj.filterNot { case (k, _) => k == "modified" || changes.exists(_._1 == k) }
    writeJson(itemFile(id), JObject(kept ++ changes :+ ("modified" -> JInt(System.currentTimeMillis))))
    JObject("success" -> JBool(true), "id" -> JString(id))
  }

  /** Deletes the items given (`items`, a comma list) and their services. */
  private def deleteItems(req: Request, user: String): JValue = {
    val results = req.required("items").split(",").map(_.trim).filter(_.nonEmpty).toList.map { id =>
      try {
        string(item(id, user) \ "url").foreach(ServerRest.deleteService)
        itemFile(id).delete()
        JObject("itemId" -> JString(id), "success" -> JBool(true))
      } catch {
        case RestError(code, message, _) =>
          JObject("itemId" -> JString(id), "success" -> JBool(false),
            "error" -> JObject("code" -> JInt(code), "message" -> JString(message)))
      }
    }
    JObject("results" -> JArray(results))
  }
}
