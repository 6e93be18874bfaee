/*
 * Signals a missing info field, with message arguments in order: the locator string first, then
 * the field name.
 */
package com.esri.arcgis.gae.ags.datastore

import com.esri.arcgis.gae.ags.{DataItemLocator, Messages}

case class DataStoreItemMissingInfoField(locator: DataItemLocator, fieldName: String) extends DataStoreException(Messages("DS_ITEM_INFO_MISSING_FIELD", Seq(locator.locatorString, fieldName)))
