// Stand-in for the host's environment manager and server environment (com.esri.arcgis.system).
package com.esri.arcgis.system

import java.util.concurrent.ConcurrentHashMap

import com.esri.arcgis.interop.AutomationException

/** Looks up the environment objects that the host has set, by UID. */
class EnvironmentManager {
  /** Throws [[AutomationException]] when no environment is set for the UID. */
  def getEnvironment(uid: IUID): AnyRef = {
    val key = EnvironmentManager.key(uid.getValue)
    Option(EnvironmentManager.environments.get(key)).getOrElse(
      throw new AutomationException(s"No environment set for $key"))
  }
}

/** Where the host sets (and clears) the environments, e.g. the server environment of a job. */
object EnvironmentManager {
  /** The UID of the server environment ([[IServerEnvironment2]]). */
  final val ServerEnvironmentUID = "{32d4c328-e473-4615-922c-63c108f55e60}"

  private val environments = new ConcurrentHashMap[String, AnyRef]()

  private def key(uid: AnyRef): String = String.valueOf(uid).trim.toLowerCase

  def setEnvironment(uid: String, env: AnyRef): Unit = environments.put(key(uid), env)

  def clearEnvironment(uid: String): Unit = environments.remove(key(uid))
}

/** The environment of the server job being run. */
trait IServerEnvironment2 {
  def getProperties(): IPropertySet

  def getCurrentJobID(): String
}

/**
 * A job's server environment: properties such as "requestProperties" (JSON text with the token),
 * "CfgName" and "CfgType", and the job id.
 */
class ServerEnvironment(properties: IPropertySet, jobId: String) extends IServerEnvironment2 {
  override def getProperties(): IPropertySet = properties

  override def getCurrentJobID(): String = jobId
}

/** Views an environment object as an [[IServerEnvironment2]]. */
class IServerEnvironment2Proxy(obj: AnyRef) extends IServerEnvironment2 {
  private def env: IServerEnvironment2 = obj match {
    case e: IServerEnvironment2 => e
    case _ => throw new AutomationException(s"Not a server environment: $obj")
  }

  override def getProperties(): IPropertySet = env.getProperties()

  override def getCurrentJobID(): String = env.getCurrentJobID()
}
