/*
 * Exception for a manifest that cannot be generated; cause defaults to null.
 */
package com.esri.arcgis.gae.ags.datastore.manifest.gen

class GenerateDatasetManifestException(dataset: String, message: String, cause: Throwable = null) extends Exception(message, cause) {
}
