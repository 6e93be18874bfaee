package com.esri.arcgis.gae.ags.datastore

import com.esri.arcgis.gae.ags.Messages

/**
 * Message has no arguments; the failure detail travels only in t.
 */
case class DataStoreWriteError(t: Throwable) extends DataStoreException(Messages("DS_WRITE_ERROR"), t)
