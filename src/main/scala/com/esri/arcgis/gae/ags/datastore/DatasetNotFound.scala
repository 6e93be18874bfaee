/*
 * Signals that the named dataset was not found, passing its name to the message.
 */
package com.esri.arcgis.gae.ags.datastore

import com.esri.arcgis.gae.ags.Messages

case class DatasetNotFound(datasetName: String) extends DataStoreException(Messages("DS_DATASET_NOT_FOUND", Seq(datasetName)))
