// Stand-in for the analytics engine's kernel density meshes (com.esri.arcgis.st.spark.density).
package com.esri.arcgis.st.spark.density

import com.esri.arcgis.st.geometry.SpatialReference

/**
  * The cells over which a kernel density is computed, in the units of `sref` (which may be null).
  */
abstract class DensityMesh(val sref: SpatialReference) extends Serializable

/** Rectangular cells of `cellWidth` by `cellHeight`. */
class SquareDensityMesh(val cellWidth: Double, val cellHeight: Double, sref: SpatialReference) extends DensityMesh(sref)

/** Hexagonal cells with sides of length `side`. */
class HexDensityMesh(val side: Double, sref: SpatialReference) extends DensityMesh(sref)
