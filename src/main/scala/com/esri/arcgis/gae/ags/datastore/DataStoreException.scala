/*
 * Defines data-store errors that carry a localizable message; each subclass chooses a message key
 * and passes the offending value as a named parameter.
 */
package com.esri.arcgis.gae.ags.datastore

import com.esri.arcgis.gae.ags.Messages
import com.esri.arcgis.gae.l10n.{LocalizableException, LocalizableMessage}

/**
 * Callers catch this base type to handle any data-store failure.
 */
abstract class DataStoreException(message: LocalizableMessage, cause: Throwable = null) extends LocalizableException(message, cause) {}

/**
 * Passes no cause, so the inherited default of null is used.
 */
case class DataStoreConnectionTypeInvalid(connectionType:String)
  extends DataStoreException(Messages("BDFS_CONNECTION_TYPE_INVALID", Map("connectionType"->connectionType))) {}

/**
 * The missing property's name fills the message's propertyName parameter.
 */
case class DataStoreConnectionPropertyMissing(propertyName:String)
  extends DataStoreException(Messages("BDFS_CONNECTION_STRING_ITEM_MISSING", Map("propertyName"->propertyName))) {}
