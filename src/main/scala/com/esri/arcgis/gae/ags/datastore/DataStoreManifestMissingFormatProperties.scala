/*
 * A plain class, not a case class, that signals missing manifest format properties with no message
 * arguments.
 */
package com.esri.arcgis.gae.ags.datastore

import com.esri.arcgis.gae.ags.Messages

class DataStoreManifestMissingFormatProperties extends DataStoreException(Messages("DS_MF_FORMAT_MISSING"))
