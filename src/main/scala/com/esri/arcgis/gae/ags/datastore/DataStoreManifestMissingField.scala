/*
 * Signals that a manifest field is absent, naming that field in the message.
 */
package com.esri.arcgis.gae.ags.datastore

import com.esri.arcgis.gae.ags.Messages

case class DataStoreManifestMissingField(field: String) extends DataStoreException(Messages("DS_MF_FIELD_MISSING", Seq(field)))
