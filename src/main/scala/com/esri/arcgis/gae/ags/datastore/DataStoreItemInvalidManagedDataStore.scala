/*
 * Signals an invalid managed data store, passing only the locator's string to the message.
 */
package com.esri.arcgis.gae.ags.datastore

import com.esri.arcgis.gae.ags.{DataItemLocator, Messages}

case class DataStoreItemInvalidManagedDataStore(locator: DataItemLocator) extends DataStoreException(Messages("DS_ITEM_INVALID_MNGD", Seq(locator.locatorString)))
