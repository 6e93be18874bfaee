/*
 * Converts the expected and actual GeometryType values to lowercased strings and reports them
 * under the same message key as the string-typed geometry error.
 */
package com.esri.arcgis.gae.ags.datastore

import com.esri.arcgis.gae.ags.Messages
import com.esri.arcgis.st.geometry.GeometryType

case class DataStoreAppendSchemaMismatchedGeometryType(expected: GeometryType, actual: GeometryType) extends DataStoreException(Messages("DS_APPEND_EXTRA_MISMATCHED_MISSING_GEOMETRY", Map("expectedType" -> expected.toString.toLowerCase, "actualType" -> actual.toString.toLowerCase)))
