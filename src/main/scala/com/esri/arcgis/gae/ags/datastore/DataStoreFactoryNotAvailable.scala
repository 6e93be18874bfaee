package com.esri.arcgis.gae.ags.datastore

import com.esri.arcgis.gae.ags.{DataItem, Messages}

/**
 * Data store factory not available.
 * @param item Data item.
 */
case class DataStoreFactoryNotAvailable(item: DataItem) extends DataStoreException(
  Messages("DS_MF_FACTORY_NOT_PROVIDED", Seq(item.id)))
