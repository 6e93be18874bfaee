/*
 * Gathers factory methods that build LocalizableMessage values by key from the message bundle
 * named in the parent constructor call.
 */
package com.esri.arcgis.gae.ags

import com.esri.arcgis.gae.l10n.{LocalizableMessage, LocalizableMessages}

object Messages extends LocalizableMessages("com.esri.arcgis.gae.messages") {
  /**
   * The reason is passed as a positional Seq argument, while the property-name messages below pass
   * a Map keyed by propertyName.
   */
  def AGS_INTERNAL_ERROR(reason: String): LocalizableMessage = apply("AGS_INTERNAL_ERROR",Seq(reason))
  def INVALID_SQL: LocalizableMessage = apply("INVALID_SQL")
  def DATA_ITEM_MISSING_PROPERTY(propertyName: String): LocalizableMessage = apply("DATA_ITEM_MISSING_PROPERTY", Map("propertyName" -> propertyName))
  def BDFS_CONNECTION_STRING_ITEM_MISSING(propertyName: String): LocalizableMessage = apply("BDFS_CONNECTION_STRING_ITEM_MISSING", Map("propertyName" -> propertyName))
}
