/*
 * Exception that names a factory class in its message and passes the underlying cause on to
 * DataStoreException.
 */
package com.esri.arcgis.gae.ags.datastore

import com.esri.arcgis.gae.ags.Messages

case class DataStoreFactoryReflectFailed(factoryClassName: String, cause: Throwable)
  extends DataStoreException(Messages("DS_MF_FACTORY_REFLECT_FAILED", Seq(factoryClassName)), cause)
