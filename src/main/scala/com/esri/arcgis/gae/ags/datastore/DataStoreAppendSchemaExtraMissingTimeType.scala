/*
 * Raises a data store error that names the expected and actual time types, both lowercased,
 * through the shared time mismatch message.
 */
package com.esri.arcgis.gae.ags.datastore

import com.esri.arcgis.gae.ags.Messages

case class DataStoreAppendSchemaExtraMissingTimeType(expectedTimeType: String, actualTimeType: String)
  extends DataStoreException(Messages("DS_APPEND_EXTRA_MISMATCHED_MISSING_TIME", Map("expectedType" -> expectedTimeType.toLowerCase, "actualType" -> actualTimeType.toLowerCase)))
