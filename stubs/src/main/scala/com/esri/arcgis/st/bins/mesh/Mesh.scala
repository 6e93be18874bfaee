// Stand-in for the analytics engine's meshes (com.esri.arcgis.st.bins.mesh: UniformMesh, GridMesh, HexMesh, MeshNeighborhood).
package com.esri.arcgis.st.bins.mesh

import com.esri.core.geometry.{Envelope2D, Point2D, Polygon}

/** A tiling of the plane into equal cells, each named by integer (column, row). */
trait UniformMesh extends Serializable {

  /** The cell that contains (x, y). */
  def cellAt(x: Double, y: Double): (Long, Long)

  def cellCenter(cell: (Long, Long)): Point2D

  def cellPolygon(cell: (Long, Long)): Polygon

  /**
   * The cells whose bounding box meets `envelope`: around the cells of its corners, one cell wider
   * (both meshes' cell coordinates are linear in x and y).
   */
  def cellsCovering(envelope: Envelope2D): Seq[(Long, Long)] = {
    val corners = Seq((envelope.xmin, envelope.ymin), (envelope.xmin, envelope.ymax),
      (envelope.xmax, envelope.ymin), (envelope.xmax, envelope.ymax)).map { case (x, y) => cellAt(x, y) }
    val box = new Envelope2D()
    for {
      i <- corners.map(_._1).min - 1 to corners.map(_._1).max + 1
      j <- corners.map(_._2).min - 1 to corners.map(_._2).max + 1
      if { cellPolygon((i, j)).queryEnvelope2D(box); box.isIntersecting(envelope) }
    } yield (i, j)
  }
}

/** Rectangular cells of `cellWidth` by `cellHeight`, aligned to the origin. */
case class GridMesh(cellWidth: Double, cellHeight: Double) extends UniformMesh {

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

/** GridMesh factory. */
object GridMesh {
  /** Square cells of side `cellSize`. */
  def apply(cellSize: Double): GridMesh = GridMesh(cellSize, cellSize)
}

/**
 * Flat-topped hexagons of flat-to-flat `height` (side = height / sqrt 3), centred on the origin;
 * cells are axial (q, r) coordinates.
 */
case class HexMesh(height: Double) extends UniformMesh {

  val side: Double = height / math.sqrt(3.0)

  def cellAt(x: Double, y: Double): (Long, Long) = {
    val q = (2.0 / 3.0 * x) / side
    val r = (-1.0 / 3.0 * x + math.sqrt(3.0) / 3.0 * y) / side
    // cube rounding
    val (cx, cz) = (q, r)
    val cy = -cx - cz
    var (rx, ry, rz) = (math.round(cx).toDouble, math.round(cy).toDouble, math.round(cz).toDouble)
    val (dx, dy, dz) = (math.abs(rx - cx), math.abs(ry - cy), math.abs(rz - cz))
    if (dx > dy && dx > dz) rx = -ry - rz
    else if (dy <= dz) rz = -rx - ry
    (rx.toLong, rz.toLong)
  }

  def cellCenter(cell: (Long, Long)): Point2D =
    new Point2D(side * 1.5 * cell._1, side * math.sqrt(3.0) * (cell._2 + cell._1 / 2.0))

  def cellPolygon(cell: (Long, Long)): Polygon = {
    val c = cellCenter(cell)
    val polygon = new Polygon()
    // clockwise from the right vertex
    val angles = Seq(0, -60, -120, 180, 120, 60).map(a => math.toRadians(a.toDouble))
    polygon.startPath(c.x + side * math.cos(angles.head), c.y + side * math.sin(angles.head))
    angles.tail.foreach(a => polygon.lineTo(c.x + side * math.cos(a), c.y + side * math.sin(a)))
    polygon.closeAllPaths()
    polygon
  }
}

/** HexMesh factory. */
object HexMesh {
  def withHeight(height: Double): HexMesh = HexMesh(height)
}

/** Which cells around a cell count as its neighbourhood. */
sealed trait MeshNeighborhood extends Serializable

/** Neighbourhood definitions. */
object MeshNeighborhood {
  /** Every cell whose centre lies within `cellRadius` of the cell's centre. */
  case class CircleCenterToCenter(cellRadius: Double) extends MeshNeighborhood

  def circleCenterToCenter(cellRadius: Double): MeshNeighborhood = CircleCenterToCenter(cellRadius)
}
