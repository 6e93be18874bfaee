/*
 * Signals that an append found no matching fields, using a message that takes no arguments.
 */
package com.esri.arcgis.gae.ags.datastore

import com.esri.arcgis.gae.ags.Messages

case class DataStoreAppendSchemaNoMatchingFields() extends DataStoreException(Messages("DS_APPEND_NO_MATCHING_FIELDS"))
