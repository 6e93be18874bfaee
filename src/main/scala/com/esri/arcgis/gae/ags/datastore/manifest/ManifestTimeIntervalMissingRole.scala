/*
 * Signals an interval time definition that lacks a start role, an end role, or both.
 */
package com.esri.arcgis.gae.ags.datastore.manifest

case class ManifestTimeIntervalMissingRole()
  extends ManifestFormatException(s"Time definition for type interval requires both 'start' and 'end' roles")
