// Stand-in for the engine's localizable exception (com.esri.arcgis.gae.l10n).
package com.esri.arcgis.gae.l10n

/**
 * An exception whose text is a [[LocalizableMessage]]; `getMessage` is the formatted text.
 */
class LocalizableException(message: LocalizableMessage, cause: Throwable)
  extends RuntimeException(if (message == null) null else message.resourceKey(), cause) {

  private val msg: LocalizableMessage = message

  /** The message this exception carries. */
  def localizableMessage(): LocalizableMessage = msg

  override def getMessage: String = if (msg == null) super.getMessage else msg.getMessage
}
