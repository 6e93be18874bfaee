/*
 * Assembles the current geoprocessing job's context from the ArcGIS server environment. The
 * environment proxy found by a fixed UID gives a property set holding request JSON and the service
 * name and type. The site's service manager gives the service properties. Those properties and the
 * job ID then give the job's working folder. getCurrent runs this whole path and throws if the
 * environment, job ID or jobsDirectory is unavailable.
 */
package com.esri.arcgis.gae.gp

import java.nio.file.Paths

import com.esri.arcgis.discovery.admin.SiteManager
import com.esri.arcgis.gae.gp.util._
import com.esri.arcgis.interop.AutomationException
import com.esri.arcgis.system.{EnvironmentManager, IServerEnvironment2Proxy}
import org.json4s.DefaultFormats
import org.json4s.jackson.JsonMethods._

import scala.collection.JavaConversions._
import scala.util.Try

case class GPServiceEnvironment(jobId: String, workingFolder: String, requestProperties: Option[GPServiceRequest],
                                serviceName: String, serviceType: String, serviceProperties: Map[String, String])

/**
 * Clients may send either spelling of the referrer field, so both are kept.
 */
case class GPServiceRequest(token: Option[String], referrer: Option[String], referer: Option[String]) {
  def getReferrer: Option[String] = referrer.orElse(referer)
}

object GPServiceEnvironment {

  def getServerEnvironment: Option[IServerEnvironment2Proxy] = {
    val uid = new com.esri.arcgis.system.UID()
    uid.setValue("{32d4c328-e473-4615-922c-63c108f55e60}")
    try {
      Some(new IServerEnvironment2Proxy(new EnvironmentManager().getEnvironment(uid)))
    } catch {
      // Only AutomationException maps to None; any other exception propagates to the caller.
      case _: AutomationException => None
    }
  }

  def getCurrent: GPServiceEnvironment = {
    implicit val formats = DefaultFormats
    // Calling get throws NoSuchElementException when no server environment is available.
    val env = getServerEnvironment.get
    val props = env.getProperties.getAllProperties()
    // The JSON fields map onto Option members, so absent keys become None rather than failing
    // extraction.
    val requestProperties = props.get("requestProperties").map(json => parse(json.asInstanceOf[String]).extract[GPServiceRequest])
    // The default is split later into folder "System" and service "GeoAnalyticsTools".
    val serviceName = props.get("CfgName").map(_.asInstanceOf[String]).getOrElse("System/GeoAnalyticsTools")
    val serviceType = props.get("CfgType").map(_.asInstanceOf[String]).getOrElse("GPServer")
    val serviceProperties = getServiceProperties(serviceName)
    val jobId = Try(env.getCurrentJobID).getOrElse(
      throw InternalMessages("GP_JOB_INIT_ERROR").asException(
        InternalMessages.GP_INTERNAL_ERROR("Job ID is missing from the service environment.").asException
      )
    )
    val workingFolder = getJobsDirectory(serviceName, jobId, serviceProperties)
    GPServiceEnvironment(jobId, workingFolder, requestProperties, serviceName, serviceType, serviceProperties)
  }

  def getJobsDirectory(servicePath: String, jobId: String, serviceProperties: Map[String, String]): String = {
    // The throw sits in getOrElse's by-name default, so it runs only when the key is missing.
    val jobsDirectory = serviceProperties.getOrElse("jobsDirectory",
      throw InternalMessages("GP_JOB_INIT_ERROR").asException(
        InternalMessages.GP_INTERNAL_ERROR("'jobsDirectory' is missing from the service properties.").asException
      )
    )
    // For example, "/jobs", "System/GeoAnalyticsTools" and "j1" give
    // "/jobs/system/geoanalyticstools_gpserver/j1".
    Paths.get(jobsDirectory, s"${servicePath.toLowerCase}_gpserver", jobId).toString
  }

  def getServiceProperties(servicePath: String): Map[String, String] = {
    val path = Paths.get(servicePath)
    // servicePath must contain a folder segment, or getParent returns null.
    val folderName = path.getParent.toString
    val serviceName = path.getFileName.toString
    val service = SiteManager.getInstance().getServiceManager.getService(folderName, serviceName, "GPServer")
    mapAsScalaMap(service.getServiceProperties).toMap
  }
}
