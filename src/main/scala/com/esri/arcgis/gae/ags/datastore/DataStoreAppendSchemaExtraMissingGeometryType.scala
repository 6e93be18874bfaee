/*
 * Raises a data store error that names the expected and actual geometry types, both lowercased,
 * under the shared geometry mismatch message key.
 */
package com.esri.arcgis.gae.ags.datastore

import com.esri.arcgis.gae.ags.Messages

case class DataStoreAppendSchemaExtraMissingGeometryType(expectedGeometryType: String, actualGeometryType: String)
  extends DataStoreException(Messages("DS_APPEND_EXTRA_MISMATCHED_MISSING_GEOMETRY", Map("expectedType" -> expectedGeometryType.toLowerCase, "actualType" -> actualGeometryType.toLowerCase)))
