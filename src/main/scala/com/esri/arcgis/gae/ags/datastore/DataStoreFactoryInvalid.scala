/*
 * Exception whose message, looked up by key DS_MF_FACTORY_INVALID, names the factory class.
 */
package com.esri.arcgis.gae.ags.datastore

import com.esri.arcgis.gae.ags.Messages

case class DataStoreFactoryInvalid(factoryClassName: String)
  extends DataStoreException(Messages("DS_MF_FACTORY_INVALID", Seq(factoryClassName)))
