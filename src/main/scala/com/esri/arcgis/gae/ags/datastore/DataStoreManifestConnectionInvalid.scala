/*
 * Signals an invalid manifest connection, with the locator's string as the only message argument.
 */
package com.esri.arcgis.gae.ags.datastore

import com.esri.arcgis.gae.ags.{DataItemLocator, Messages}

case class DataStoreManifestConnectionInvalid(locator: DataItemLocator) extends DataStoreException(Messages("BDFS_CONNECTION_INVALID", Seq(locator.locatorString)))
