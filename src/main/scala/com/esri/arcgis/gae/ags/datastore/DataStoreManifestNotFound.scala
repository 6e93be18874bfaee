/*
 * Exception type whose message comes from Messages under DS_MF_NOT_FOUND, filled with the
 * locator's locatorString.
 */
package com.esri.arcgis.gae.ags.datastore

import com.esri.arcgis.gae.ags.{DataItemLocator, Messages}

case class DataStoreManifestNotFound(locator: DataItemLocator) extends DataStoreException(Messages("DS_MF_NOT_FOUND", Seq(locator.locatorString)))
