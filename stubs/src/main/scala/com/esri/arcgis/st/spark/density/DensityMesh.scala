// Stand-in for the analytics engine's kernel density meshes (com.esri.arcgis.st.spark.density).
package com.esri.arcgis.st.spark.density

import com.esri.arcgis.st.bins.mesh.{HexMesh, UniformMesh}
import com.esri.arcgis.st.geometry.SpatialReference
import com.esri.core.geometry.{Point2D, Polygon}

/**
  * The cells over which a kernel density is computed, in the units of `sref` (which may be null).
  */
abstract class DensityMesh(val sref: SpatialReference) extends UniformMesh

/** Rectangular cells of `cellWidth` by `cellHeight`, aligned to the origin. */
class SquareDensityMesh(val cellWidth: Double, val cellHeight: Double, sref: SpatialReference) extends DensityMesh(sref) {

  def cellAt(x: Double, y: Double): (Long, Long) = (math.floor(x / cellWidth).toLong, math.floor(y / cellHeight).toLong)

  def cellCenter(cell: (Long, Long)): Point2D = new Point2D((cell._1 + 0.5) * cellWidth, (cell._2 + 0.5) * cellHeight)

  def cellPolygon(cell: (Long, Long)): Polygon = {
    val (x0, y0) = (cell._1 * cellWidth, cell._2 * cellHeight)
    val polygon = new Polygon()
    polygon.startPath(x0, y0)
    polygon.lineTo(x0, y0 + cellHeight)
    polygon.lineTo(x0 + cellWidth, y0 + cellHeight)
    polygon.lineTo(x0 + cellWidth, y0)
    polygon.closeAllPaths()
    polygon
  }
}

/** Hexagonal cells with sides of length `side`: the hexagons of [[HexMesh]]. */
class HexDensityMesh(val side: Double, sref: SpatialReference) extends DensityMesh(sref) {

  private val hexagons = HexMesh(side * math.sqrt(3.0))

  def cellAt(x: Double, y: Double): (Long, Long) = hexagons.cellAt(x, y)

  def cellCenter(cell: (Long, Long)): Point2D = hexagons.cellCenter(cell)

  def cellPolygon(cell: (Long, Long)): Polygon = hexagons.cellPolygon(cell)
}
