/*
 * Signals a missing item, passing the locator's string as the only message argument.
 */
package com.esri.arcgis.gae.ags.datastore

import com.esri.arcgis.gae.ags.{DataItemLocator, Messages}

case class DataStoreItemNotFound(locator: DataItemLocator) extends DataStoreException(Messages("DS_ITEM_NOT_FOUND", Seq(locator.locatorString)))
