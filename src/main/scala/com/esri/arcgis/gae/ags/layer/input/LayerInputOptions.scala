/*
 * Per-read settings: optional ArcGIS Server token, referrer and query filter, all absent by
 * default.
 */
package com.esri.arcgis.gae.ags.layer.input

import com.esri.arcgis.gae.io.sql.QueryFilter

case class LayerInputOptions(agsToken: Option[String] = None,
                             agsReferrer: Option[String] = None,
                             queryFilter: Option[QueryFilter] = None)
