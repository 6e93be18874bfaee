/*
 * Signals a time field of an unrecognized datetime type that gives no time format.
 */
package com.esri.arcgis.gae.ags.datastore.manifest

case class ManifestTimeFormatNeededForFieldType(field: String)
  extends ManifestFormatException(s"At least one time format is required for field '$field' which is not a recognized datetime field type")
