// Stand-in for the analytics engine's space-time cube model (com.esri.arcgis.gae.op.cube).
package com.esri.arcgis.gae.op.cube

import com.esri.arcgis.st.stats.Statistic
import com.esri.arcgis.st.time.Instant

/** A variable of a space-time cube: one value per bin (and time step), or per time step, or one. */
trait CubeVariable extends Serializable {
  def name: String
}

/** Whether a variable varies over the bins only (XY) or over bins and time steps (XYT). */
sealed trait CubeDimensionality extends Serializable

object CubeDimensionality {
  case object XY extends CubeDimensionality
  case object XYT extends CubeDimensionality
}

/** The `statistic` of field `fieldName` (null for a record count) over the features of each bin. */
case class FieldSummary(fieldName: String, statistic: Statistic,
                        dimensionality: CubeDimensionality = CubeDimensionality.XYT) extends CubeVariable {
  def name: String = Option(fieldName).map(f => s"${f.toUpperCase}_${statistic.typeString}").getOrElse("COUNT")
}

/** A calculation over cube variables whose results are variables again. */
trait CubeCalculation extends Serializable {
  def inputs: Seq[CubeVariable]

  /** The global statistics the calculation takes besides its inputs. */
  def globals: Seq[GlobalStatisticVariable] = Nil

  /** The values of its results, from the values of its inputs. */
  def calculate(cube: CubeValues): Map[CubeVariable, VariableData]
}

/** The result `resultName` of `calculation`, a value per bin (XY) or per bin and time step (XYT). */
case class CalculatedCubeVariable(calculation: CubeCalculation, resultName: String)
                                 (val dimensionality: CubeDimensionality) extends CubeVariable {
  def name: String = resultName
}

/** What a calculation reads: the cube's shape, its features per bin and the values of variables. */
trait CubeValues {
  def shape: CubeShape

  /** The side of a bin, in the units of the spatial reference. */
  def cellSize: Double

  /** The number of features in bin (x, y) at time step t. */
  def records(x: Int, y: Int, t: Int): Long

  def apply(v: CubeVariable): VariableData
}

/**
 * A statistic of `variable` over the whole cube, or per time step with scope `TimeStep` (e.g. the
 * count and variance a hot spot calculation needs).
 */
case class GlobalStatisticVariable(variable: CubeVariable, statistic: Statistic)
                                  (val scope: GlobalStatisticVariable.GlobalScope = GlobalStatisticVariable.GlobalScope.Cube)
  extends CubeVariable {
  def name: String = s"${variable.name}_${statistic.typeString}"
}

object GlobalStatisticVariable {

  /** Over what a global statistic is taken. */
  sealed trait GlobalScope extends Serializable

  object GlobalScope {
    case object Cube extends GlobalScope
    case object TimeStep extends GlobalScope
  }
}

/** How time steps are laid out: ending at the last feature, starting at the first, or from a reference time. */
sealed trait TimeStepAlignment extends Serializable

object TimeStepAlignment {
  case object StartTime extends TimeStepAlignment
  case object EndTime extends TimeStepAlignment
  case class ReferenceTime(reference: Instant) extends TimeStepAlignment
}

/** The bins of a cube. */
object CubeMesh {

  sealed trait Type extends Serializable

  object Type {
    /** Square bins of `cellSize` (in the units of the spatial reference). */
    case class Grid(cellSize: Double) extends Type
  }
}

/** The extent of a cube in bins along x and y and in time steps. */
case class CubeShape(numX: Int, numY: Int, numT: Int) {
  def rangeX: Range = 0 until numX
  def rangeY: Range = 0 until numY
  def rangeT: Range = 0 until numT
}

/** The values of one variable (null where it has none). */
sealed trait VariableData extends Serializable {
  def variable: CubeVariable
  def shape: CubeShape

  /** The value that applies to bin (x, y) at time step t. */
  def at(x: Int, y: Int, t: Int): Any
}

/** A value per bin. */
case class VariableDataXY(variable: CubeVariable, shape: CubeShape, values: Array[Any]) extends VariableData {
  def get(x: Int, y: Int): Any = values(y * shape.numX + x)
  def at(x: Int, y: Int, t: Int): Any = get(x, y)
}

/** A value per bin and time step. */
case class VariableDataXYT(variable: CubeVariable, shape: CubeShape, values: Array[Any]) extends VariableData {
  def get(x: Int, y: Int, t: Int): Any = values((t * shape.numY + y) * shape.numX + x)
  def at(x: Int, y: Int, t: Int): Any = get(x, y, t)
}

/** A value per time step. */
case class VariableDataT(variable: CubeVariable, shape: CubeShape, values: Array[Any]) extends VariableData {
  def get(t: Int): Any = values(t)
  def at(x: Int, y: Int, t: Int): Any = get(t)
}

/** One value. */
case class VariableDataScalar(variable: CubeVariable, shape: CubeShape, value: Any) extends VariableData {
  def get: Any = value
  def at(x: Int, y: Int, t: Int): Any = value
}

/** Why a cube cannot be built. */
sealed abstract class CubeException(message: String) extends Exception(message)

object CubeException {
  class ZeroFeatures extends CubeException("No features to build the cube from")
  class NotProjected extends CubeException("The features' spatial reference is not projected")
  class NotNumeric(val fieldName: String) extends CubeException(s"Field '$fieldName' is not numeric")
}
