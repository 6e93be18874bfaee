/*
 * Forwards log4j events from the "com.esri.arcgis" logger hierarchy to the server's own logger,
 * translating levels in both directions. initializeGeoAnalyticsAgsLogger attaches one named
 * appender, or reuses one already attached, whose server logger is named after the current
 * service. It then sets the log4j level from the server logger's level, so log4j drops events
 * below that level before they reach append. Setup failures are printed rather than thrown.
 */
package com.esri.arcgis.gae.gp

import com.esri.arcgis.discovery.logging.{Level => L, LogCode, Logger, LoggerFactory}
import com.esri.arcgis.discovery.util.PathFinder
import org.apache.log4j.spi.LoggingEvent

class AGSLogAppender private (target: String) extends org.apache.log4j.AppenderSkeleton {

  import AGSLogAppender._

  /**
   * Built on first append or serverLogLevel call, with the service name from getServiceLogName as
   * its target.
   */
  @transient private lazy val logger: Logger = {
    LoggerFactory.getLogger(target, PathFinder.getDefaultLogHomeDir, PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir)
  }

  override def append(loggingEvent: LoggingEvent): Unit = {
    // Levels missing from the map fall back to server DEBUG, and every message carries code 9999.
    val level = log4jToServer.getOrElse(loggingEvent.getLevel, L.DEBUG)
    val code = AGSLogCode(9999, loggingEvent.getRenderedMessage)
    // A missing throwable becomes null, which selects the two-argument log call.
    val throwable = Option(loggingEvent.getThrowableInformation).map(_.getThrowable).orNull
    if (throwable == null) {
      logger.log(level, code)
    } else {
      logger.log(level, code, throwable)
    }
  }

  override def requiresLayout(): Boolean = false

  override def close(): Unit = {}

  def serverLogLevel: L = logger.getLevel

}

object AGSLogAppender {

  import org.apache.log4j.{Level => log4jL}

  private case class AGSLogCode(value: Int, message: String) extends LogCode

  private val loggerName = "AGSLogAppender:GeoAnalyticsTools.GPServer"

  private lazy val log4jToServer = Map(
    log4jL.DEBUG -> L.DEBUG,
    log4jL.TRACE -> L.VERBOSE,
    log4jL.INFO -> L.INFO,
    log4jL.WARN -> L.WARNING,
    log4jL.ERROR -> L.SEVERE,
    log4jL.FATAL -> L.SEVERE,
    log4jL.ALL -> L.VERBOSE
  )

  /**
   * VERBOSE is keyed twice, so the later entry wins and VERBOSE maps to log4j ALL rather than
   * TRACE.
   */
  private lazy val serverToLog4J = Map(
    L.DEBUG -> log4jL.DEBUG,
    L.VERBOSE -> log4jL.TRACE,
    L.INFO -> log4jL.INFO,
    L.WARNING -> log4jL.WARN,
    L.SEVERE -> log4jL.ERROR,
    L.VERBOSE -> log4jL.ALL
  )

  def getServiceLogName: String = {
    val serviceEnv = GPServiceEnvironment.getCurrent
    serviceEnv.serviceName + "." + serviceEnv.serviceType
  }

  def syncLogLevel(logger: org.apache.log4j.Logger, appender: AGSLogAppender): Unit = {
    val serverLogLevel = appender.serverLogLevel
    // A server level not in the map leaves log4j at ALL, so every event passes.
    logger.setLevel(serverToLog4J.getOrElse(serverLogLevel, log4jL.ALL))
  }

  /**
    * Call this function to initialize all GeoAnalytics Tools loggers to log to the server logs.
    */
  def initializeGeoAnalyticsAgsLogger(): Unit = {
    try {
      val logger = org.apache.log4j.Logger.getLogger("com.esri.arcgis")
      // Looking the appender up by its fixed name keeps repeated calls from adding a second one,
      // and the cast expects any appender under that name to be this class.
      val appender = Option(logger.getAppender(loggerName)) match {
        case Some(x) => x.asInstanceOf[AGSLogAppender]
        case None =>
          val serviceName = getServiceLogName
          val appender = new AGSLogAppender(serviceName)
          appender.setName(loggerName)
          logger.addAppender(appender)
          appender
      }
      syncLogLevel(logger, appender)
    } catch {
      case t: Throwable => t.printStackTrace()
    }
  }

}
