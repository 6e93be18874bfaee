/*
 * Exception types whose messages are localizable; the shown subtype reports a server id under a
 * not-found message key.
 */
package com.esri.arcgis.gae.ags

import com.esri.arcgis.gae.l10n.{LocalizableException, LocalizableMessage}

abstract class AGSException(message: LocalizableMessage, cause: Throwable = null)
  extends LocalizableException(message, cause)

/**
 * No cause is given, so it stays null; the id fills the message's "id" parameter.
 */
case class ServerNotFound(id: String) extends AGSException(Messages("FEDERATED_SERVER_NOT_FOUND", Map("id" -> id)))
