package com.esri.arcgis.gae.ags.datastore

import com.esri.arcgis.gae.ags.Messages

/**
 * Message has no arguments; the failure detail travels only in cause.
 */
case class DataStoreWriteError(cause: Throwable) extends DataStoreException(Messages("DS_WRITE_ERROR"), cause)
