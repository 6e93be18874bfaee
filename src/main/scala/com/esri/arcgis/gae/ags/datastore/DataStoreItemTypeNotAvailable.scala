/*
 * Signals an unavailable managed data store type, passing the type value itself rather than a
 * string as the sole message argument.
 */
package com.esri.arcgis.gae.ags.datastore

import com.esri.arcgis.gae.ags.Messages
import com.esri.arcgis.gae.ags.datastore.managed.ManagedDataStore

case class DataStoreItemTypeNotAvailable(dataStoreType: ManagedDataStore.Type) extends DataStoreException(Messages("DS_MANAGED_TYPE_NOT_FOUND", Seq(dataStoreType)))
