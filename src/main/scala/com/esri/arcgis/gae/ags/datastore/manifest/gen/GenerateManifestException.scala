/*
 * Plain Exception carrying a message and an optional cause, null by default.
 */
package com.esri.arcgis.gae.ags.datastore.manifest.gen

class GenerateManifestException(message: String, cause: Throwable = null) extends Exception(message, cause)
