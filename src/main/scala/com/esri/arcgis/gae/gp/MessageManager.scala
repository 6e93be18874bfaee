/*
 * Gives tools one sink for info, warning and error text. The localized overloads reduce a message
 * to its text with getMessage and route it to the string methods, so an implementation only writes
 * the three string methods. The companion returns a new stdout manager on each apply call and one
 * shared silent instance that discards everything.
 */
package com.esri.arcgis.gae.gp

import com.esri.arcgis.gae.l10n.LocalizableMessage

trait MessageManager {
  def info(text: String): Unit

  def warn(text: String): Unit

  def error(text: String): Unit

  def info(message: LocalizableMessage): Unit = info(message.getMessage)

  def warn(message: LocalizableMessage): Unit = warn(message.getMessage)

  def error(message: LocalizableMessage): Unit = error(message.getMessage)
}

object MessageManager {

  def apply(): MessageManager = new StandardOutMessageManager()

  val silent: MessageManager = new SilentMessageManager
}

class SilentMessageManager extends MessageManager {
  override def info(text: String): Unit = {}

  override def warn(text: String): Unit = {}

  override def error(text: String): Unit = {}
}

class StandardOutMessageManager extends MessageManager {
  /**
   * Every level is printed to standard output with a tag prefix, e.g. info("done") prints "[INFO]
   * done".
   */
  override def info(text: String): Unit = println("[INFO] " + text)

  override def warn(text: String): Unit = println("[WARN] " + text)

  override def error(text: String): Unit = println("[ERROR] " + text)
}
