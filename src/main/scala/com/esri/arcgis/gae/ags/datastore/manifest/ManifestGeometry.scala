/*
 * Immutable geometry description: a required geometry type plus an optional spatial reference and
 * an optional list of field roles, both defaulting to None, so only the type must be supplied.
 */
package com.esri.arcgis.gae.ags.datastore.manifest

import com.esri.core.geometry.Geometry
import com.esri.arcgis.st.geometry.SpatialReference

case class ManifestGeometry(geometryType: Geometry.Type,
                            spatialReference: Option[SpatialReference] = None,
                            fields: Option[Seq[ManifestFieldRole]] = None)
