/*
 * Signals an invalid manifest with a fixed message, optionally keeping the underlying failure as
 * cause, which defaults to null.
 */
package com.esri.arcgis.gae.ags.datastore.manifest

case class GenericManifestException(cause: Throwable = null) extends ManifestFormatException(
  message = "Manifest is not valid",
  cause = cause)
