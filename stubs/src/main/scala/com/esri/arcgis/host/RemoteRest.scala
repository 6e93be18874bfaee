// Stand-in for a feature service of another server (not federated with the site's portal): its
// service and layer definitions and its `query`, answered from a file in the site folder.
package com.esri.arcgis.host

import java.io.File
import java.net.URL

import com.esri.arcgis.discovery.util.SiteConfig
import com.esri.arcgis.host.RestServer._
import org.json4s._

/**
 * The site's remote feature services (site.json `remoteServices`: `url`, `folder`), at
 * `<url>/rest/services/[<folder>/]<name>/FeatureServer` with no token: the service `<name>` is the
 * file `<folder>/[<folder>/]<name>.json` of the site folder, a service definition
 * `{"maxRecordCount", "layers": [{layer definition ..., "features": [JSON features]}]}`.
 */
private[host] object RemoteRest {

  private val Service = """/rest/services/([A-Za-z0-9_]+(?:/[A-Za-z0-9_]+)?)/FeatureServer(?:/(\d+)(?:/([A-Za-z]+))?)?""".r

  private val settings = SiteConfig.json \ "remoteServices"

  /** The base URL of the remote services, if the site has them. */
  lazy val url: Option[URL] = string(settings \ "url").map(u => new URL(u.stripSuffix("/")))

  /** The answer to a request at `path` (after the base URL). */
  def handle(path: String, req: Request): JValue = path.stripSuffix("/") match {
    case Service(name, layerId, op) =>
      val service = definition(name)
      (Option(layerId), Option(op)) match {
        case (None, _) => JObject("maxRecordCount" -> (service \ "maxRecordCount"),
          "layers" -> JArray((service \ "layers").children.map { l =>
            JObject(List("id", "name", "geometryType").map(k => k -> (l \ k)).filter(_._2 != JNothing))
          }))
        case (Some(id), None) => JObject(layer(service, id.toInt).obj.filterNot(f => f._1 == "features" || f._1 == "maxRecordCount") :+
          ("maxRecordCount" -> (service \ "maxRecordCount")))
        case (Some(id), Some("query")) =>
          val l = layer(service, id.toInt)
          ServerRest.query(service, l, (l \ "features").children.iterator.collect { case f: JObject => f }, req)
        case _ => fail(404, "Not found: " + path)
      }
    case _ => fail(404, "Not found: " + path)
  }

  private def definition(name: String): JObject = {
    val folder = string(settings \ "folder").getOrElse("services")
    readJson(new File(SiteConfig.resolve(folder), name + ".json")) match {
      case Some(o: JObject) => o
      case _ => fail(400, s"Service '$name' does not exist.")
    }
  }

  private def layer(service: JObject, id: Int): JObject = (service \ "layers").children.collectFirst {
    case l: JObject if l \ "id" == JInt(id) => l
  }.getOrElse(fail(400, s"Invalid layer id: $id"))
}
