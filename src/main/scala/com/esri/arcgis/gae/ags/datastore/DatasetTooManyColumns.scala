/*
 * Signals that a dataset exceeds the column limit, passing the store type, column count and
 * maximum as named message arguments, with the numbers left unconverted.
 */
package com.esri.arcgis.gae.ags.datastore

import com.esri.arcgis.gae.ags.Messages

case class DatasetTooManyColumns(dataStoreType: String, numColumns: Int, maxColumns: Int) extends DataStoreException(Messages("DS_DATASET_TOO_MANY_COLUMNS", Map("dataStoreType" -> dataStoreType, "numColumns" -> numColumns, "maxColumns" -> maxColumns)))
