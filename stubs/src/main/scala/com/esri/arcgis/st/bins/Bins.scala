// Stand-in for the analytics engine's binning values (com.esri.arcgis.st.bins: BinType, Binner, PaddingXY).
package com.esri.arcgis.st.bins

import com.esri.arcgis.st.bins.mesh.UniformMesh
import com.esri.arcgis.st.time.TimeCycle

/** Shape of the bins. */
sealed abstract class BinType extends Serializable

/** The bin shapes. */
object BinType {
  case object Square extends BinType
  case object Hexagon extends BinType
}

/** Assigns features to the cells of a mesh and, with a time step, to time slices. */
case class Binner(mesh: Option[UniformMesh], timeStep: Option[TimeCycle])

/** How far, in x and y, a partition's area is padded to see neighbours within a search radius. */
case class PaddingXY(x: Double, y: Double)

/** PaddingXY factories. */
object PaddingXY {
  /** The same padding `d` (spatial reference units) in x and y. */
  def planar(d: Double): PaddingXY = PaddingXY(d, d)
}
