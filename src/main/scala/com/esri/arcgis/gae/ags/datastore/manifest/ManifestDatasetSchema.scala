/*
 * Wraps the ordered field list that makes up a dataset's schema.
 */
package com.esri.arcgis.gae.ags.datastore.manifest

case class ManifestDatasetSchema(fields: Seq[ManifestField])
