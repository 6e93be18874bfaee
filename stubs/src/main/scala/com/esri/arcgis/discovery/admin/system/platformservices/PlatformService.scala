// Stand-in for the GP server's platform services (com.esri.arcgis.discovery.admin.system.platformservices).
package com.esri.arcgis.discovery.admin.system.platformservices

import com.esri.arcgis.discovery.admin.State
import com.esri.arcgis.discovery.json.JSONObject
import com.esri.arcgis.discovery.util.SiteConfig
import org.json4s._

/**
 * A platform service of the site, as written in `platformServices` of site.json:
 * `{"type": ..., "status": "STARTED"|"STOPPED", "info": {...}}`.
 */
class PlatformService private[discovery] (definition: JObject) {

  /** The service's definition; `options` is not read. */
  def toJSON(options: AnyRef): JSONObject = new JSONObject(definition)

  def status: State = State.fromName(SiteConfig.string(definition, "status"))
}

/** The Spark platform service; its `info.clusterURL` is the Spark master URL. */
class Spark private[discovery] (definition: JObject) extends PlatformService(definition)

object PlatformService {
  /** The service of a site.json entry, by its `type`. */
  private[discovery] def apply(definition: JObject): PlatformService = definition \ "type" match {
    case JString("Spark") => new Spark(definition)
    case _ => new PlatformService(definition)
  }
}
