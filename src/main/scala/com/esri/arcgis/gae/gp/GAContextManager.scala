package com.esri.arcgis.gae.gp

import java.nio.file.{Files, Paths}
import java.util
import java.util.TimerTask

import com.esri.arcgis.gae.gp.util.JarUtil
import com.esri.arcgis.gae.l10n.LocalizableLogger
import com.esri.arcgis.gae.GAContext
import com.esri.arcgis.st.time.Duration
import org.apache.spark.{SparkConf, SparkContext}

import scala.util.control.NonFatal

/**
  * Manages spark context lifecycle.
  */
class GAContextManager {

  import GAContextManager.AcquireParams

  private val log = LocalizableLogger.forClass[GAContextManager]

  private val CACHE_LOCK = new Object
  private val TIMER_LOCK = new Object

  private var _cached: GAContext = _
  private var _cachedParams: AcquireParams = _
  private var _locked = false
  private var _keepAliveTimer: java.util.Timer = _

  private def createContext(params: AcquireParams): Unit = {
    log.debug("Creating new context")
    // destroy any existing contexts first
    destroyContext()

    val conf = new SparkConf()
    conf.setMaster(params.master)
    conf.setAppName(params.applicationName.getOrElse("ArcGIS GeoAnalytics Server"))
    conf.set("spark.cores.max", params.maxCores.toString)
    conf.set("spark.executor.memory", s"${params.maxMemoryPerExecutor}g")
    if (params.disableUI) {
      conf.set("spark.ui.enabled", "false")
      conf.set("spark.ui.showConsoleProgress", "false")
    }
    if (params.minDynamicExecutors.isDefined) {
      val execs = params.minDynamicExecutors.get
      // Checked after the old context is already destroyed, so a negative value leaves nothing
      // cached.
      require(execs >= 0, "Minimum dynamic executors must be >= 0")
      log.debug(s"Enabling dynamic allocation with a minimum # of executors of $execs")
      // Dynamic allocation here relies on the external shuffle service, so both are enabled
      // together.
      conf.set("spark.shuffle.service.enabled", "true")
      // enable spark dynamic scaling
      conf.set("spark.dynamicAllocation.enabled", "true")
      // minimum # of executors
      conf.set("spark.dynamicAllocation.minExecutors", execs.toString)
    }
    // distribute GeoAnalytics jars
    if (params.distributeJars) {
      // find manifest JARs when running from the GP library folder
      val thisJar = JarUtil.findLibraryJars(Seq("arcgis-geoanalytics-gp")).headOption
      val manifestJars = thisJar match {
        case Some(jar) => JarUtil.readManifestClassPath(Paths.get(jar))
        case None => Nil // not running as a jar, so no library dir and no manifest
      }
      // find geoanalytics jars (match any GA built archives)
      val gaJars = JarUtil.findLibraryJars(Seq("arcgis-geoanalytics-.*"))
      // pass raw paths to spark
      val jars = (gaJars ++ manifestJars).filter { jar =>
        // Missing manifest entries are dropped and logged only at debug level, not treated as an
        // error.
        val exists = Files.exists(Paths.get(jar))
        if (!exists) log.debug(s"Jar referenced in GP manifest doesn't exist: $jar")
        exists
      }
      // this will distribute the jars to all nodes and add to the classpath of workers
      log.debug(s"Sending jars with SparkContext: ${jars.mkString(",")}")
      conf.setJars(jars)
    }
    if (params.secretKey.isDefined) {
      log.debug("Adding authentication info to SparkContext")
      // enable shared-secret authentication between driver and executors
      conf.set("spark.authenticate", "true")
      conf.set("spark.authenticate.secret", params.secretKey.get)
    }
    // fixed port config
    conf.set("spark.fileserver.port", "56540")
    // Ports are fixed rather than chosen at random.
    conf.set("spark.driver.port", "56541")
    conf.set("spark.executor.port", "56542")
    conf.set("spark.blockManager.port", "56543")
    // create context
    log.debug(
      s"""\r
         | spark.cores.max = ${conf.get("spark.cores.max")},\r
         | spark.executor.memory = ${conf.get("spark.executor.memory")}
         | spark.dynamicAllocation.minExecutors = ${conf.getOption("spark.dynamicAllocation.minExecutors")}
         | spark.authenticate = ${conf.getOption("spark.authenticate")}
         | spark.ui.enabled = ${conf.getOption("spark.ui.enabled")}
         | spark.fileserver.port = ${conf.getOption("spark.fileserver.port")}
         | spark.driver.port = ${conf.getOption("spark.driver.port")}
         | spark.executor.port = ${conf.getOption("spark.executor.port")}
         | spark.blockManager.port = ${conf.getOption("spark.blockManager.port")}
        """.stripMargin)
    // Params are recorded only after GAContext succeeds. If creation throws, _cached stays null
    // and the next acquire retries.
    _cached = GAContext(conf)
    _cachedParams = params
  }

  private def destroyContext(): Unit = {
    log.debug("Destroying any running contexts")
    // try and stop the context correctly here
    if (_cached != null) {
      _cached.sparkContext.stop()
    }
    // even if our reference was destroyed, make sure there are no active contexts
    val rogueContext = GAContextManager.reflectGetActive()
    if (rogueContext.isDefined) {
      // warn based on whether or not we just destroyed it or if it was an unexpected context
      if (_cached != null && rogueContext.get == _cached.sparkContext) {
        log.debug("Cached context was not stopped correctly (the application may have been killed externally)")
      } else {
        log.debug(s"Unexpected spark context still active: ${rogueContext.get}, stopping...")
      }
      // try to stop it
      rogueContext.get.stop()
      // still there?
      try {
        // Failures clearing the active-context slot are ignored so destruction always reaches the
        // reset of _cached.
        GAContextManager.reflectClearActiveContext()
      } catch {
        case _: InterruptedException => // ignore
        case NonFatal(_) => // ignore
      }
    }
    _cached = null
  }

  private def cancelKeepAliveTimeout(): Unit = TIMER_LOCK.synchronized {
    if (_keepAliveTimer != null) {
      log.debug("Cancelling keep alive timeout")
      try {
        _keepAliveTimer.cancel()
      } catch {
        case _: IllegalStateException => // ignore (already canceled)
      } finally {
        _keepAliveTimer = null
      }
    }
  }

  private def setKeepAliveTimeout(duration: Duration): Unit = TIMER_LOCK.synchronized {
    // Daemon thread, so a pending keep-alive never keeps the JVM running.
    _keepAliveTimer = new java.util.Timer(true)
    // The delay is the duration's offset in milliseconds from now. Any earlier timer was already
    // cancelled in acquire, so only one is pending.
    _keepAliveTimer.schedule(new KeepAliveTimedOut, duration.getOffsetMillis(System.currentTimeMillis()))
  }

  /**
   * Case-class equality means a change in any field, including secret key or app name, forces a
   * new context. _cachedParams is kept after destroy, so it still reflects the last successful
   * create.
   */
  private def requiresRestart(params: AcquireParams): Boolean = params != _cachedParams

  /**
    * Acquire the cached spark context, creating and starting a new one if necessary.
    * <p>
    * Note: This method is synchronized, must call the `release` method
    * when finished. Calling `acquire` again before releasing the context
    * throws an IllegalStateException.
    * @return Existing or new spark context.
    */
  def acquire(params: AcquireParams): GAContext = CACHE_LOCK.synchronized {
    log.debug("Acquiring GAContext")
    // Not reentrant: a second acquire before release throws, even from the same thread.
    if (_locked) {
      log.debug("Acquire called without release")
      throw new IllegalStateException("Acquire called without releasing first")
    }
    // cancel any keep alive timer, we are going to handle the context state now
    cancelKeepAliveTimeout()
    // recreate cached context if necessary
    if (_cached == null) {
      log.debug("Cached context is null, creating")
      createContext(params)
    } else if (requiresRestart(params)) {
      log.debug("Cached context is alive, but does not match the new create params, restarting")
      createContext(params)
    } else if (_cached.sparkContext.isStopped) {
      log.debug("Cached context is stopped, recreating")
      createContext(params)
    }
    // set locked flag
    _locked = true
    // return cached object
    _cached
  }

  /**
    * Release context once done.
    * @param keepAliveTimeout Max amount of time to keep unused context alive.
    */
  def release(keepAliveTimeout: Option[Duration] = None): Unit = CACHE_LOCK.synchronized {
    if (!_locked) {
      log.debug("Release called without acquire")
      throw new IllegalStateException("Cannot release context without first acquiring it")
    }
    log.debug("Releasing GAContext")
    // handle how long we will keep the unused context alive for
    keepAliveTimeout match {
      case Some(duration) =>
        log.debug(s"Cached context will be kept alive for ${duration.prettyPrint}")
        setKeepAliveTimeout(duration)
      case None =>
        // Without a keep-alive the context is stopped immediately, and the next acquire builds a
        // new one.
        log.debug("Keep alive not set, stopping current context")
        destroyContext()
    }
    // set locked flag to false
    _locked = false
  }

  private class KeepAliveTimedOut extends TimerTask {
    /**
     * Takes CACHE_LOCK before TIMER_LOCK, the same order acquire uses, so the two paths cannot
     * deadlock. The null check skips destruction when acquire cancelled the timer while this task
     * was already waiting for the lock.
     */
    override def run(): Unit = CACHE_LOCK.synchronized {
      TIMER_LOCK.synchronized {
        if (_keepAliveTimer != null) {
          log.debug("Keep alive timeout reached, destroying context")
          destroyContext()
          _keepAliveTimer.cancel()
          _keepAliveTimer = null
        }
      }
    }
  }

}

object GAContextManager {

  private val log = LocalizableLogger.forClass[GAContextManager]

  // case class provides `equals`, used to detect changed create params
  case class AcquireParams(
                            master: String,
                            maxCores: Int,
                            maxMemoryPerExecutor: Int,
                            minDynamicExecutors: Option[Int] = None,
                            secretKey: Option[String] = None,
                            distributeJars: Boolean = true,
                            disableUI: Boolean = true,
                            applicationName: Option[String] = None
                          )

  def getTemporaryGAContext(cleanup: CleanupManager): GAContext = {
    log.debug("Creating local GAContext for process")
    // Runs locally with two threads, independent of the cached context and its lock.
    val gaContext = GAContext("local[2]", "GenerateManifest",
      new SparkConf()
        .set("spark.ui.enabled", "false")
        .set("spark.ui.showConsoleProgress", "false"))
    // register this context to be stopped once the task has completed
    cleanup.onComplete {
      log.debug("Stopping local GAContext")
      gaContext.sparkContext.stop()
    }
    gaContext
  }

  /** Use reflection to get single active spark context. */
  def reflectGetActive(): Option[SparkContext] = {
    // Throws NoSuchMethodException if SparkContext exposes no getActive method.
    val method = SparkContext.getClass.getMethod("getActive")
    method.invoke(SparkContext).asInstanceOf[Option[SparkContext]]
  }

  /** Use reflection to clear the active SparkContext. */
  def reflectClearActiveContext(): Unit = {
    val method = SparkContext.getClass.getMethod("clearActiveContext")
    method.invoke(SparkContext)
  }

}
