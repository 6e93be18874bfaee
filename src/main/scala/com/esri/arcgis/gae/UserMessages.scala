package com.esri.arcgis.gae

import com.esri.arcgis.gae.gp.ClientMessageCodes
import com.esri.arcgis.gae.l10n.LocalizableMessage
import com.esri.arcgis.st.util.HasScope

/**
 * The static helpers log only to the active instance; with none active, the message is dropped
 * without error.
 */
object UserMessages extends HasScope.Companion[UserMessages] {
  /**
   * Builds a new standard-out instance on every call; this does not make it the active one.
   */
  def apply(): UserMessages = new StandardOutUserMessages()

  /**
   * Silent (null) logger.
   */
  val silent: UserMessages = new SilentUserMessages()

  /**
   * Log an information message using the active messages.
   *
   * @param message Message to log.
   */
  def info(message: LocalizableMessage): Unit = getOption.foreach(_.info(message))

  /**
   * Log a warning message using the active messages.
   *
   * @param message Message to log.
   */
  def warn(message: LocalizableMessage): Unit = getOption.foreach(_.warn(message))

  /**
   * Log an error message using the active messages.
   *
   * @param message Message to log.
   */
  def error(message: LocalizableMessage): Unit = getOption.foreach(_.error(message))
}

/**
 * Provides a facility for logging messages.
 */
trait UserMessages extends HasScope[UserMessages] {
  /**
   * Log an information message.
   *
   * @param text Message text to log.
   */
  def info(text: String): Unit

  /**
   * Log a warning message.
   *
   * @param text Message text to log.
   */
  def warn(text: String): Unit

  /**
   * Log an error message.
   *
   * @param text Message text to log.
   */
  def error(text: String): Unit

  /**
   * Log an information message.
   *
   * @param message Message to log.
   */
  def info(message: LocalizableMessage): Unit = info(message.getMessage)

  /**
   * Log a warning message.
   *
   * @param message Message to log.
   */
  def warn(message: LocalizableMessage): Unit = warn(message.getMessage)

  /**
   * Log an error message.
   *
   * @param message Message to log.
   */
  def error(message: LocalizableMessage): Unit = error(message.getMessage)
}

/**
 * Null logger.
 */
class SilentUserMessages extends HasScope[UserMessages] with UserMessages {
  /**
   * Discards everything, including localizable messages, because the trait defaults pass them on
   * to these methods.
   */
  override def info(text: String): Unit = ()
  override def warn(text: String): Unit = ()
  override def error(text: String): Unit = ()
}

/**
 * A simple logger that emits messages to standard out.
 */
class StandardOutUserMessages extends HasScope[UserMessages] with UserMessages {
  private def emit(level: String, text: String): Unit = println(s"[$level] $text")

  private def emit(level: String, code: Int, text: String): Unit = println(s"[$level:$code] $text")

  /**
   * Puts the client code after the level when one is found, e.g. "[WARN:<code>] text"; otherwise
   * prints "[WARN] text".
   */
  private def emit(level: String, message: LocalizableMessage): Unit =
    ClientMessageCodes.getCode(message) match {
      case Some(code) => emit(level, code, message.getMessage)
      case None => emit(level, message.getMessage)
    }

  /**
   * These overrides keep the message for the code lookup; the trait defaults would pass on only
   * its text and lose the code.
   */
  override def info(message: LocalizableMessage): Unit = emit("INFO", message)

  override def warn(message: LocalizableMessage): Unit = emit("WARN", message)

  override def error(message: LocalizableMessage): Unit = emit("ERROR", message)

  override def info(text: String): Unit = emit("INFO", text)

  override def warn(text: String): Unit = emit("WARN", text)

  override def error(text: String): Unit = emit("ERROR", text)
}
