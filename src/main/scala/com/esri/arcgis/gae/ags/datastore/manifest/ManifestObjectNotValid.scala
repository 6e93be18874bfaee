/*
 * Signals that one JSON object was rejected for the manifest, quoting that object's text in the
 * message without a cause.
 */
package com.esri.arcgis.gae.ags.datastore.manifest

case class ManifestObjectNotValid(jsonObject: String) extends ManifestFormatException(
  message = s"The object '$jsonObject' is not valid for the manifest")
