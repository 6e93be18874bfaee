/*
 * Connects geoprocessing services to the Spark cluster registered as a site platform service. It
 * finds that service's definition, reads its cluster URL and optional encrypted secret key, and
 * turns per-service properties into parameters for acquiring and releasing a GAContext through one
 * shared GAContextManager. Both acquireContext and releaseContext re-read the service properties,
 * so release uses the keep-alive timeout in effect at that moment.
 */
package com.esri.arcgis.gae.gp

import com.esri.arcgis.discovery.admin.SiteManager
import com.esri.arcgis.discovery.admin.State
import com.esri.arcgis.discovery.admin.system.platformservices.Spark
import com.esri.arcgis.gae.GAContext
import com.esri.arcgis.gae.ags.local.LocalCryptographer
import com.esri.arcgis.gae.gp.GAContextManager.AcquireParams
import com.esri.arcgis.gae.l10n.LocalizableLogger
import com.esri.arcgis.st.time._

import scala.collection.JavaConversions._
import scala.util.Try

trait SparkService {

  /**
   * Defaults to the companion's single manager, so every service shares one context pool unless a
   * subclass overrides this.
   */
  protected def gaContextManager: GAContextManager = SparkService.gaContextManager

  /** @return True if the Spark service is started, false otherwise. */
  def isStarted: Boolean

  /** @return Acquires a GAContext configured to execute Spark jobs on the remote cluster. */
  def acquireContext(): GAContext

  /** Releases the acquired GAContext. */
  def releaseContext(): Unit

}

/**
 * The lazy val builds the manager on first use, not when the object loads.
 */
object SparkService {

  /** Shared GAContextManager instance used by all Spark services. */
  private lazy val gaContextManager: GAContextManager = new GAContextManager

}

class SparkPlatformService(servicePath: String) extends SparkService {

  import SparkPlatformService._

  private val log = LocalizableLogger.forClass[SparkPlatformService]

  private val defaultMaxCores = 2
  private val defaultMaxMemoryPerNode = 2

  /**
   * Runs at construction, so a site with no Spark platform service makes the constructor throw;
   * the first Spark match wins.
   */
  private val platformService = {
    SiteManager.getInstance.getPlatformServicesManager.getServices
      .find(_.isInstanceOf[Spark]).getOrElse(throw InternalMessages.SPARK_SERVICE_DEFINITION_MISSING.asException)
  }
  private val platformServiceInfo = platformService.toJSON(null).getJSONObject("info")

  val clusterURL = platformServiceInfo.getString("clusterURL")
  /**
   * optString returns null when the key is absent, which Option turns into None; only a present
   * key is decrypted.
   */
  val secretKey = Option(platformServiceInfo.optString("secretKey", null)) map { encryptedKey =>
    val cryptographer = new LocalCryptographer
    cryptographer.decryptWithPrefix(encryptedKey)
  }

  def isStarted: Boolean = platformService.status == State.STARTED

  def getJobConfiguration: JobConfiguration = {
    val properties: Map[String,String] = GPServiceEnvironment.getServiceProperties(servicePath)
    // A missing key and an unparsable value both fail inside Try, so "abc" for cores yields 2 with
    // a warning; the keep-alive values become None silently and the flags default to false.
    JobConfiguration(
      maxCores = Try(properties("maxAllowedComputeCoresPerJob").toInt) getOrElse {
        log.warn(InternalMessages("GP_PROP_MISSING_OR_INVALID", Seq("maxAllowedComputeCoresPerJob")))
        defaultMaxCores
      },
      maxMemoryPerNodeGb = Try(properties("maxAllowedMemoryPerJobPerNode").toInt) getOrElse {
        log.warn(InternalMessages("GP_PROP_MISSING_OR_INVALID", Seq("maxAllowedMemoryPerJobPerNode")))
        defaultMaxMemoryPerNode
      },
      keepAliveTimeout = Try { properties("keepAliveIdleTimeout").toLong }.toOption,
      keepAliveMinMachines = Try { properties("keepAliveMinMachines").toInt }.toOption,
      forceDistributeJars = Try(properties("forceDistributeJars").toBoolean).getOrElse(false),
      debugModeEnabled = Try(properties("_debugModeEnabled").toBoolean).getOrElse(false),
      jobId = GPServiceEnvironment.getCurrent.jobId
    )
  }

  /** @return Acquires a GAContext configured to execute Spark jobs on the AGS cluster. */
  def acquireContext(): GAContext = {
    val jobConfig = getJobConfiguration
    // The Spark UI is disabled unless debug mode is on; a job id of j1 gives the name "ArcGIS
    // GeoAnalytics (j1)".
    val params = AcquireParams(
      master = clusterURL,
      maxCores = jobConfig.maxCores,
      maxMemoryPerExecutor = jobConfig.maxMemoryPerNodeGb,
      minDynamicExecutors = jobConfig.keepAliveMinMachines,
      secretKey = secretKey,
      distributeJars = jobConfig.forceDistributeJars,
      disableUI = !jobConfig.debugModeEnabled,
      applicationName = Some(s"ArcGIS GeoAnalytics (${jobConfig.jobId})")
    )

    gaContextManager.acquire(params)
  }

  /** Releases the acquired GAContext. */
  def releaseContext(): Unit = {
    val jobConfig = getJobConfiguration
    // The timeout is read as seconds, so 300 becomes Duration.seconds(300), and None is passed
    // when the property is absent.
    gaContextManager.release(jobConfig.keepAliveTimeout map Duration.seconds)
  }

}

object SparkPlatformService {

  /**
   * Each call builds a new instance, which looks up the platform service again.
   */
  def getForService(servicePath: String): SparkPlatformService = new SparkPlatformService(servicePath)

  case class JobConfiguration(maxCores: Int, maxMemoryPerNodeGb: Int, keepAliveTimeout: Option[Long],
    keepAliveMinMachines: Option[Int], forceDistributeJars: Boolean, debugModeEnabled: Boolean, jobId: String)

}
