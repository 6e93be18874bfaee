/*
 * Signals a time field whose date format is invalid, naming both field and format.
 */
package com.esri.arcgis.gae.ags.datastore.manifest

case class ManifestTimeFormatInvalid(field: String, invalidFormat: String)
  extends ManifestFormatException(s"Time field '$field' has invalid date format '$invalidFormat'")
