package com.esri.arcgis.gae.ags.datastore

import com.esri.arcgis.gae.ags.Messages

/**
 * Keeps cause alongside the message; arguments go name first, then message text.
 */
case class DatasetCreateFailed(datasetName: String, message: String, cause: Throwable) extends DataStoreException(Messages("DS_DATASET_UNHANDLED_CREATE", Seq(datasetName, message)), cause)
