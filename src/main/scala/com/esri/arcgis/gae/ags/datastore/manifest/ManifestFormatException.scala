package com.esri.arcgis.gae.ags.datastore.manifest

/**
 * Sealed, so subclasses must live in this file; a null cause means none.
 */
sealed abstract class ManifestFormatException(message: String, cause: Throwable = null) extends Exception(message, cause)
