// Stand-in for the engine's localizable logger (com.esri.arcgis.gae.l10n).
package com.esri.arcgis.gae.l10n

import org.apache.log4j.Logger

import scala.reflect.ClassTag

/**
 * A log4j 1.2 logger that also takes [[LocalizableMessage]]s (logged as their formatted text) and
 * exceptions (logged with their message and stack trace). It holds only the logger's name, so it
 * can sit in serialized objects; the log4j logger is looked up again where it is used.
 */
class LocalizableLogger(name: String) extends Serializable {

  @transient private lazy val logger: Logger = Logger.getLogger(name)

  def debug(msg: => String): Unit = if (logger.isDebugEnabled) logger.debug(msg)

  def debug(message: LocalizableMessage): Unit = if (logger.isDebugEnabled) logger.debug(message.getMessage)

  def warn(message: LocalizableMessage): Unit = logger.warn(message.getMessage)

  def warn(message: LocalizableMessage, t: Throwable): Unit = logger.warn(message.getMessage, t)

  def warn(t: Throwable): Unit = logger.warn(t.getMessage, t)

  def error(message: LocalizableMessage): Unit = logger.error(message.getMessage)

  def error(message: LocalizableMessage, t: Throwable): Unit = logger.error(message.getMessage, t)

  def error(t: Throwable): Unit = logger.error(t.getMessage, t)
}

/** Loggers named after a class. */
object LocalizableLogger {

  def forClass(c: Class[_]): LocalizableLogger = new LocalizableLogger(c.getName)

  def forClass[T]()(implicit ct: ClassTag[T]): LocalizableLogger = forClass(ct.runtimeClass)

  def forClass[T](ct: ClassTag[T])(implicit d: DummyImplicit): LocalizableLogger = forClass(ct.runtimeClass)
}
