package com.esri.arcgis.gae.gp.util

import java.text.SimpleDateFormat

import com.esri.arcgis.gae.UserMessages
import com.esri.arcgis.gae.gp.{CleanupManager, GPServiceEnvironment}
import org.apache.log4j.{Level, Logger}
import org.apache.log4j.spi.LoggingEvent

import scala.util.Try

object DebugUtil {

  def isDebugMode(serviceEnvironment: GPServiceEnvironment): Boolean = {
    // A missing property or a value other than "true"/"false" (any case) counts as not in debug
    // mode.
    Try {
      serviceEnvironment.serviceProperties("_debugModeEnabled").toBoolean
    }.getOrElse(false)
  }

  def redirectLogToClient(messages: UserMessages, cleanup: CleanupManager): Unit = {
    messages.warn("Attaching log redirect")
    // Add client appender to com.esri.arcgis logger
    val logger = Logger.getLogger("com.esri.arcgis")
    logger.setLevel(Level.DEBUG)
    messages.warn("Log level set to DEBUG")
    val appender = new org.apache.log4j.AppenderSkeleton() {
      // Implement abstract method from base class
      override def requiresLayout(): Boolean = false
      // Implement abstract method from base class
      override def close(): Unit = {}
      // Implement abstract method from base class
      override def append(loggingEvent: LoggingEvent) = {
        // The formatter is initialised when the appender is constructed, which happens before it
        // is added to the logger.
        val timeStamp = formatter.format(System.currentTimeMillis())
        messages.info(s"[${loggingEvent.getLevel}|$timeStamp] ${loggingEvent.getRenderedMessage}")
        // Append exception info
        Option(loggingEvent.getThrowableInformation) match {
          case Some(info) =>
            val th = info.getThrowable
            messages.info(th.getMessage)
            // Write the full stack trace to a string
            val writer = new java.io.StringWriter()
            th.printStackTrace(new java.io.PrintWriter(writer))
            messages.info("[DEBUG]" + writer.getBuffer.toString)
          case None =>
            // Do nothing
        }
      }
      // Used to format the timestamp in log messages
      private val formatter = new SimpleDateFormat("HH:mm:ss")
    }
    appender.setName("AGS_MESSAGE_REDIRECT")
    logger.addAppender(appender)
    // Detach when the request completes; otherwise each call would leave one more appender on the
    // shared logger, still writing into a finished request's messages.
    cleanup.onComplete {
      messages.warn("Detaching log redirect")
      logger.removeAppender(appender)
    }
  }

}
