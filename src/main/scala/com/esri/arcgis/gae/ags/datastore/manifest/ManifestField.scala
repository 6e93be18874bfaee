/*
 * Pairs a field name with its EsriFieldType, backticking the reserved word type.
 */
package com.esri.arcgis.gae.ags.datastore.manifest

import com.esri.arcgis.gae.EsriFieldType

case class ManifestField(name: String, `type`: EsriFieldType)
