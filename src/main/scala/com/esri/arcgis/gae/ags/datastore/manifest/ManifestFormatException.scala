package com.esri.arcgis.gae.ags.datastore.manifest

/**
 * A null cause means none.
 */
abstract class ManifestFormatException(message: String, cause: Throwable = null) extends Exception(message, cause)
