// Stand-in for the analytics engine's space-time cube netCDF writer (com.esri.arcgis.gae.io.netcdf).
package com.esri.arcgis.gae.io.netcdf

import com.esri.arcgis.gae.op.cube.calc.{FillCalculation, FillType}
import com.esri.arcgis.gae.op.cube.spark.CubeMetrics
import com.esri.arcgis.gae.op.cube.{CalculatedCubeVariable, CubeMesh, CubeVariable, TimeStepAlignment, VariableData}
import com.esri.arcgis.st.geometry.Distance
import com.esri.arcgis.st.stats.Statistic
import com.esri.arcgis.st.time.Duration

/** One summary of a cube file: `statistic` of `fieldName` (null for the count), empty bins filled by `fillType`. */
case class NetcdfCubeSummary(fieldName: String, statistic: Statistic, fillType: FillType)

/** The layout of a cube file: its variables, bin size, time step and mesh. */
case class NetcdfCubeCreateParams(variables: Seq[CubeVariable], cellSize: Distance, stepSize: Duration,
                                  stepAlignment: TimeStepAlignment, cubeMesh: CubeMesh.Type)

/** Names and kinds of the variables of a cube file. */
object NetcdfCubeUtil {

  /** The kinds of variable a cube file gives a meaning to. */
  sealed trait STCKnownVariableType

  object STCKnownVariableType {
    /** The mask of the bins a fill calculation can fill. */
    case object FillMask extends STCKnownVariableType
  }

  /** The kind of a calculated variable, by the result of its calculation it is. */
  def getKnownSTCVariableType(v: CubeVariable): Option[STCKnownVariableType] = v match {
    case CalculatedCubeVariable(c: FillCalculation, _) if v == c.resultMask => Some(STCKnownVariableType.FillMask)
    case _ => None
  }

  /** The name of the variable in the cube file. */
  def getSTCVariableName(v: CubeVariable): String = v.name
}

/** Writes a space-time cube to a netCDF file: `initializeCube`, `writeVariable` for each, `finalizeCube`. */
class NetcdfSpaceTimeCubeWriter(val path: String, val cubeMetrics: CubeMetrics) {

  /** Creates the file with the dimensions and variables of `params`. */
  def initializeCube(params: NetcdfCubeCreateParams): Unit =
    throw new UnsupportedOperationException("not done yet: NetcdfSpaceTimeCubeWriter.initializeCube")

  def writeVariable(data: VariableData): Unit =
    throw new UnsupportedOperationException("not done yet: NetcdfSpaceTimeCubeWriter.writeVariable")

  /** Writes the cube's global attributes and closes the file. */
  def finalizeCube(): Unit =
    throw new UnsupportedOperationException("not done yet: NetcdfSpaceTimeCubeWriter.finalizeCube")
}

object NetcdfSpaceTimeCubeWriter {

  def apply(path: String, cubeMetrics: CubeMetrics): NetcdfSpaceTimeCubeWriter = new NetcdfSpaceTimeCubeWriter(path, cubeMetrics)

  /** The cube has more bins than a netCDF file can hold. */
  class TooManyBinsException(message: String) extends Exception(message)
}
