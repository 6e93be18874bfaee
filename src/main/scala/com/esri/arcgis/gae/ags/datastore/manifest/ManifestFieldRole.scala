/*
 * Holds a field name with optional format strings and an optional role, which defaults to None.
 */
package com.esri.arcgis.gae.ags.datastore.manifest

case class ManifestFieldRole(name: String, formats: Option[Seq[String]], role: Option[String] = None)
