/*
 * Signals missing item info, passing the locator's string as the message's single positional
 * argument.
 */
package com.esri.arcgis.gae.ags.datastore

import com.esri.arcgis.gae.ags.{DataItemLocator, Messages}

case class DataStoreItemInfoNotFound(locator: DataItemLocator) extends DataStoreException(Messages("DS_ITEM_INFO_NOT_FOUND", Seq(locator.locatorString)))
