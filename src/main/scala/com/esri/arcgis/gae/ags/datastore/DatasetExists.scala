/*
 * Signals that the named dataset already exists, passing its name to the message.
 */
package com.esri.arcgis.gae.ags.datastore

import com.esri.arcgis.gae.ags.Messages

case class DatasetExists(datasetName: String) extends DataStoreException(Messages("DS_DATASET_EXISTS", Seq(datasetName)))
