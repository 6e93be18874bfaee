// Stand-in for the GP server's site manager (com.esri.arcgis.discovery.admin), read from $AGSSERVER/site.json.
package com.esri.arcgis.discovery.admin

import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager
import com.esri.arcgis.discovery.admin.security.SecurityManager
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformService
import com.esri.arcgis.discovery.util.SiteConfig
import org.json4s._

/**
 * The site: its platform services, services, machine, security settings and data items, as
 * written in site.json (see [[SiteConfig]]).
 */
class SiteManager private (site: JValue) {

  private val platformServicesManager = new PlatformServicesManager(
    SiteConfig.array(site, "platformServices").collect { case o: JObject => PlatformService(o) })

  private val serviceManager = new ServiceManager(SiteConfig.array(site, "services").collect { case o: JObject => o })

  private val serverMachineManager = new ServerMachineManager(new ServerMachine(SiteConfig.string(site \ "server", "machineName")))

  private val securityManager = SecurityManager.fromSite(site)

  private val dataspaceManager = DataspaceManager.fromSite(site)

  def getPlatformServicesManager: PlatformServicesManager = platformServicesManager

  def getServiceManager: ServiceManager = serviceManager

  def getServerMachineManager: ServerMachineManager = serverMachineManager

  def getSecurityManager: SecurityManager = securityManager

  def getDataspaceManager: DataspaceManager = dataspaceManager
}

object SiteManager {
  private lazy val instance = new SiteManager(SiteConfig.json)

  /** The process's one site. */
  def getInstance(): SiteManager = instance
}

/** The site's platform services (`platformServices` of site.json). */
class PlatformServicesManager private[admin] (services: Seq[PlatformService]) {
  def getServices: java.util.List[PlatformService] = java.util.Arrays.asList(services: _*)
}

/** The site's services (`services` of site.json). */
class ServiceManager private[admin] (services: Seq[JObject]) {

  /** The service `folder/name` of that type; throws when the site has none. */
  def getService(folder: String, name: String, serviceType: String): Service =
    services.find { s =>
      (s \ "folder") == JString(folder) && (s \ "name") == JString(name) && (s \ "type") == JString(serviceType)
    }.map(new Service(_)).getOrElse(throw new NoSuchElementException(s"site.json has no service $folder/$name.$serviceType"))
}

/**
 * A service: `{"folder": ..., "name": ..., "type": ..., "properties": {...}}`. Property values are
 * given as text; a relative `jobsDirectory` is relative to the site folder.
 */
class Service private[admin] (definition: JObject) {

  def getServiceProperties: java.util.Map[String, String] = {
    val map = new java.util.LinkedHashMap[String, String]()
    definition \ "properties" match {
      case JObject(fields) => fields.foreach {
        case ("jobsDirectory", JString(dir)) => map.put("jobsDirectory", SiteConfig.resolve(dir).getPath)
        case (k, JString(s)) => map.put(k, s)
        case (k, JInt(i)) => map.put(k, i.toString)
        case (k, JLong(l)) => map.put(k, l.toString)
        case (k, JDouble(d)) => map.put(k, d.toString)
        case (k, JBool(b)) => map.put(k, b.toString)
        case _ =>
      }
      case _ =>
    }
    map
  }
}

/** The site's machines: one, this one. */
class ServerMachineManager private[admin] (localHost: ServerMachine) {
  def getServerMachineLocalHost: ServerMachine = localHost
}

/** A server machine (`server.machineName` of site.json). */
class ServerMachine private[admin] (name: String) {
  def getMachineName: String = name
}
