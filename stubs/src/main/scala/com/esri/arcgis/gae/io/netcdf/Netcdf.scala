// Stand-in for the analytics engine's space-time cube netCDF writer (com.esri.arcgis.gae.io.netcdf).
package com.esri.arcgis.gae.io.netcdf

import com.esri.arcgis.gae.op.cube.calc.{FillCalculation, FillType}
import com.esri.arcgis.gae.op.cube.spark.CubeMetrics
import com.esri.arcgis.gae.op.cube.{CalculatedCubeVariable, CubeDimensionality, CubeMesh, CubeVariable, FieldSummary, TimeStepAlignment, VariableData}
import com.esri.arcgis.st.geometry.Distance
import com.esri.arcgis.st.stats.Statistic
import com.esri.arcgis.st.time.Duration
import ucar.ma2.{DataType, Array => NcArray}
import ucar.nc2.{Attribute, NetcdfFileWriter}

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

/**
 * Writes a space-time cube to a netCDF-3 file: `initializeCube` defines the dimensions `time`, `y`
 * and `x`, their coordinate variables (bin centres; step starts in milliseconds since the epoch,
 * with `time_bnds`) and a variable per cube variable (doubles, NaN where empty; bytes for masks and
 * flags) over (time, y, x) or (y, x); `writeVariable` writes each variable's values;
 * `finalizeCube` closes the file.
 */
class NetcdfSpaceTimeCubeWriter(val path: String, val cubeMetrics: CubeMetrics) {

  private var writer: NetcdfFileWriter = _

  /** Creates the file with the dimensions, coordinates, variables and global attributes of `params`. */
  def initializeCube(params: NetcdfCubeCreateParams): Unit = {
    val grid = cubeMetrics.grid
    val numT = cubeMetrics.timeStepRange.length
    if (cubeMetrics.numBins > Int.MaxValue) throw new NetcdfSpaceTimeCubeWriter.TooManyBinsException(
      s"The cube has ${cubeMetrics.numBins} bins, more than a variable can hold")
    val w = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, path)
    writer = w
    w.addDimension(null, "time", numT)
    w.addDimension(null, "y", grid.numY)
    w.addDimension(null, "x", grid.numX)
    w.addDimension(null, "nv", 2)
    val x = w.addVariable(null, "x", DataType.DOUBLE, "x")
    val y = w.addVariable(null, "y", DataType.DOUBLE, "y")
    val time = w.addVariable(null, "time", DataType.DOUBLE, "time")
    val bounds = w.addVariable(null, "time_bnds", DataType.DOUBLE, "time nv")
    w.addVariableAttribute(x, new Attribute("long_name", "bin centre x"))
    w.addVariableAttribute(y, new Attribute("long_name", "bin centre y"))
    w.addVariableAttribute(time, new Attribute("units", "milliseconds since 1970-01-01T00:00:00Z"))
    w.addVariableAttribute(time, new Attribute("bounds", "time_bnds"))
    params.variables.foreach { v =>
      val flag = isFlag(v)
      val variable = w.addVariable(null, NetcdfCubeUtil.getSTCVariableName(v), if (flag) DataType.BYTE else DataType.DOUBLE,
        if (dimensionality(v) == CubeDimensionality.XY) "y x" else "time y x")
      if (!flag) w.addVariableAttribute(variable, new Attribute("_FillValue", java.lang.Double.valueOf(Double.NaN)))
    }
    w.addGroupAttribute(null, new Attribute("Conventions", "CF-1.6"))
    w.addGroupAttribute(null, new Attribute("cell_size", java.lang.Double.valueOf(grid.cellSize)))
    w.addGroupAttribute(null, new Attribute("cell_size_requested", params.cellSize.toString))
    w.addGroupAttribute(null, new Attribute("time_step", params.stepSize.prettyPrint))
    w.addGroupAttribute(null, new Attribute("time_step_alignment", params.stepAlignment.toString))
    w.addGroupAttribute(null, new Attribute("feature_count", java.lang.Double.valueOf(cubeMetrics.featureMetrics.count.toDouble)))
    cubeMetrics.sref.foreach(s => w.addGroupAttribute(null, new Attribute("wkid", Integer.valueOf(s.getID))))
    w.create()
    w.write(x, NcArray.factory(Array.tabulate(grid.numX)(grid.centerX)))
    w.write(y, NcArray.factory(Array.tabulate(grid.numY)(grid.centerY)))
    val intervals = (0 until numT).map(t => cubeMetrics.timeSteps.map(_.interval(t)))
    w.write(time, NcArray.factory(intervals.map(_.map(_.start.milliseconds.toDouble).getOrElse(Double.NaN)).toArray))
    w.write(bounds, NcArray.factory(DataType.DOUBLE, Array(numT, 2), intervals.flatMap {
      case Some(i) => Seq(i.start.milliseconds.toDouble, i.end.milliseconds.toDouble)
      case None => Seq(Double.NaN, Double.NaN)
    }.toArray))
  }

  /** Writes the values of one variable defined by `initializeCube`. */
  def writeVariable(data: VariableData): Unit = {
    val variable = Option(writer.findVariable(NetcdfCubeUtil.getSTCVariableName(data.variable))).getOrElse(
      throw new IllegalArgumentException(s"The cube file has no variable ${data.variable.name}"))
    val shape = data.shape
    val dims = variable.getShape
    val values = for {
      t <- if (dims.length == 3) shape.rangeT else 0 until 1; y <- shape.rangeY; x <- shape.rangeX
    } yield data.at(x, y, t)
    val array = variable.getDataType match {
      case DataType.BYTE => NcArray.factory(DataType.BYTE, dims, values.map(v => (if (v == true) 1 else 0).toByte).toArray)
      case _ => NcArray.factory(DataType.DOUBLE, dims, values.map {
        case n: java.lang.Number => n.doubleValue
        case b: Boolean => if (b) 1.0 else 0.0
        case _ => Double.NaN
      }.toArray)
    }
    writer.write(variable, array)
  }

  /** Closes the file (nothing to do when it was never created). */
  def finalizeCube(): Unit = if (writer != null) {
    writer.close()
    writer = null
  }

  /** Masks and estimated flags are written as bytes. */
  private def isFlag(v: CubeVariable): Boolean = v match {
    case CalculatedCubeVariable(c: FillCalculation, _) => v == c.resultMask || v == c.resultEstimatedFlag
    case _ => false
  }

  private def dimensionality(v: CubeVariable): CubeDimensionality = v match {
    case s: FieldSummary => s.dimensionality
    case c: CalculatedCubeVariable => c.dimensionality
    case other => throw new IllegalArgumentException(s"A cube file holds no global variable (${other.name})")
  }
}

object NetcdfSpaceTimeCubeWriter {

  def apply(path: String, cubeMetrics: CubeMetrics): NetcdfSpaceTimeCubeWriter = new NetcdfSpaceTimeCubeWriter(path, cubeMetrics)

  /** The cube has more bins than a netCDF file can hold. */
  class TooManyBinsException(message: String) extends Exception(message)
}
