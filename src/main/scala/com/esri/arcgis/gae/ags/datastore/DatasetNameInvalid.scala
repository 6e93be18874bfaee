/*
 * Signals that a dataset name is invalid, passing that name to the message.
 */
package com.esri.arcgis.gae.ags.datastore

import com.esri.arcgis.gae.ags.Messages

case class DatasetNameInvalid(datasetName: String) extends DataStoreException(Messages("DS_DATASET_NAME_INVALID", Seq(datasetName)))
