/*
 * Wraps a lower-level geometry failure as a manifest format error, keeping its cause.
 */
package com.esri.arcgis.gae.ags.datastore.manifest

case class ManifestGeometryInvalid(cause: Throwable)
  extends ManifestFormatException(s"Invalid geometry definition", cause)
