/*
 * Converts the expected and actual TimeType values to lowercased strings, reusing the message key
 * of the string-typed time error.
 */
package com.esri.arcgis.gae.ags.datastore

import com.esri.arcgis.gae.ags.Messages
import com.esri.arcgis.st.time.TimeType

case class DataStoreAppendSchemaMismatchedTimeType(expected: TimeType, actual: TimeType) extends DataStoreException(Messages("DS_APPEND_EXTRA_MISMATCHED_MISSING_TIME", Map("expectedType" -> expected.toString.toLowerCase, "actualType" -> actual.toString.toLowerCase)))
