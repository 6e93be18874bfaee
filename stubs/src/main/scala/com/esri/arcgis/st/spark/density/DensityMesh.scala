// Stand-in for the analytics engine's kernel density meshes (com.esri.arcgis.st.spark.density).
package com.esri.arcgis.st.spark.density

import com.esri.arcgis.st.bins.mesh.{GridMesh, HexMesh, UniformMesh}
import com.esri.arcgis.st.geometry.SpatialReference
import com.esri.core.geometry.{Point2D, Polygon}

/**
 * The cells of `mesh` over which a kernel density is computed, in the units of `sref` (which may be null).
 */
abstract class DensityMesh(val sref: SpatialReference, mesh: UniformMesh) extends UniformMesh {

  def cellAt(x: Double, y: Double): (Long, Long) = mesh.cellAt(x, y)

  def cellCenter(cell: (Long, Long)): Point2D = mesh.cellCenter(cell)

  def cellPolygon(cell: (Long, Long)): Polygon = mesh.cellPolygon(cell)
}

/** Rectangular cells of `cellWidth` by `cellHeight`: the cells of [[GridMesh]]. */
class SquareDensityMesh(cellWidth: Double, cellHeight: Double, sref: SpatialReference)
  extends DensityMesh(sref, GridMesh(cellWidth, cellHeight))

/** Hexagonal cells with sides of length `side`: the hexagons of [[HexMesh]]. */
class HexDensityMesh(side: Double, sref: SpatialReference) extends DensityMesh(sref, HexMesh(side * math.sqrt(3.0)))
