/*
 * Signals mismatched fields on append, using a message that takes no arguments.
 */
package com.esri.arcgis.gae.ags.datastore

import com.esri.arcgis.gae.ags.Messages

case class DataStoreAppendSchemaMismatchedFields() extends DataStoreException(Messages("DS_APPEND_GENERIC_MISMATCHED_FIELDS"))
