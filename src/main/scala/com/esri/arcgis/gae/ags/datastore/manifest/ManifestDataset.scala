/*
 * Holds one dataset's name and field schema, plus optional raw JSON format, geometry and time.
 */
package com.esri.arcgis.gae.ags.datastore.manifest

import org.json4s.JValue

case class ManifestDataset(name: String, format: Option[JValue], schema: ManifestDatasetSchema, geometry: Option[ManifestGeometry], time: Option[ManifestTime])
