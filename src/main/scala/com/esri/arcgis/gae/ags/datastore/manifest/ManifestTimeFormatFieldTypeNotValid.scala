/*
 * Signals a time field that lists formats but is not string or text typed.
 */
package com.esri.arcgis.gae.ags.datastore.manifest

case class ManifestTimeFormatFieldTypeNotValid(field: String)
  extends ManifestFormatException(s"The time field $field specifies at least one format but is not a string or text field")
