// Stand-in for the analytics engine's extra SpatialReference members (com.esri.arcgis.st.geometry ops),
// placed in the implicit scope of esri-geometry-api's own types so that callers need no import.
package com.esri.core

import com.esri.arcgis.st.{geometry => st}

/**
 * Implicit scope of `com.esri.core.geometry` types: the engine's ops on SpatialReference
 * (`isGCS`, `isPannable`, `getLatestID`, `getFullWorldExtent`, ...), found without an import.
 */
package object geometry {
  implicit def spatialReferenceOps(sref: SpatialReference): st.ImplicitSpatialReferenceOps =
    new st.ImplicitSpatialReferenceOps(sref)
}
