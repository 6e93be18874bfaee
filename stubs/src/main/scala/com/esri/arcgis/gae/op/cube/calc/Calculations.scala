// Stand-in for the analytics engine's space-time cube calculations (com.esri.arcgis.gae.op.cube.calc).
package com.esri.arcgis.gae.op.cube.calc

import com.esri.arcgis.gae.op.cube.{CalculatedCubeVariable, CubeCalculation, CubeDimensionality, CubeValues, CubeVariable, FieldSummary, GlobalStatisticVariable, VariableData, VariableDataXY, VariableDataXYT}
import com.esri.arcgis.st.stats.Statistic

/** How empty bins of a summary are filled. */
sealed abstract class FillType(val key: String) extends Serializable

object FillType {
  case object Zeros extends FillType("ZEROS")
  case object SpatialNeighbors extends FillType("SPATIAL_NEIGHBORS")
  case object SpaceTimeNeighbors extends FillType("SPACE_TIME_NEIGHBORS")
  case object TemporalTrend extends FillType("TEMPORAL_TREND")

  val values: Seq[FillType] = Seq(Zeros, SpatialNeighbors, SpaceTimeNeighbors, TemporalTrend)

  /** The fill type with this key; throws for any other key. */
  def apply(key: String): FillType =
    values.find(_.key == key).getOrElse(throw new IllegalArgumentException(s"Unknown fill type '$key'"))
}

/**
 * Fills the empty bins of `summary` (those without a value) by `fillType`: ZEROS with 0,
 * SPATIAL_NEIGHBORS with the mean of the values of the 8 bins around it at the same time step,
 * SPACE_TIME_NEIGHBORS with the mean of the values of the 26 bins around it at that step and the
 * steps before and after, TEMPORAL_TREND with the least-squares line through the values of its
 * location over the steps. Results: the filled values (XYT), the mask of the locations that have
 * features and a value at every step once filled (XY), and a flag of the estimated bins (XYT).
 */
case class FillCalculation(summary: FieldSummary, fillType: FillType) extends CubeCalculation {
  def inputs: Seq[CubeVariable] = Seq(summary)
  val resultFilled = CalculatedCubeVariable(this, s"${summary.name}_${fillType.key}")(CubeDimensionality.XYT)
  val resultMask = CalculatedCubeVariable(this, s"${summary.name}_${fillType.key}_MASK")(CubeDimensionality.XY)
  val resultEstimatedFlag = CalculatedCubeVariable(this, s"${summary.name}_${fillType.key}_ESTIMATED")(CubeDimensionality.XYT)

  def calculate(cube: CubeValues): Map[CubeVariable, VariableData] = {
    val shape = cube.shape
    val data = cube(summary)
    def value(x: Int, y: Int, t: Int): Option[Double] =
      if (shape.rangeX.contains(x) && shape.rangeY.contains(y) && shape.rangeT.contains(t)) CubeMath.toDouble(data.at(x, y, t))
      else None
    def mean(values: Seq[Double]): Option[Double] = if (values.isEmpty) None else Some(values.sum / values.size)
    def around(x: Int, y: Int, t: Int, steps: Seq[Int]): Seq[Double] = for {
      dt <- steps; dy <- -1 to 1; dx <- -1 to 1 if (dx, dy, dt) != ((0, 0, 0)); v <- value(x + dx, y + dy, t + dt)
    } yield v
    def estimate(x: Int, y: Int, t: Int): Option[Double] = fillType match {
      case FillType.Zeros => Some(0.0)
      case FillType.SpatialNeighbors => mean(around(x, y, t, Seq(0)))
      case FillType.SpaceTimeNeighbors => mean(around(x, y, t, Seq(-1, 0, 1)))
      case FillType.TemporalTrend =>
        val points = shape.rangeT.flatMap(s => value(x, y, s).map(s.toDouble -> _))
        if (points.size < 2) None
        else {
          val (mt, mv) = (points.map(_._1).sum / points.size, points.map(_._2).sum / points.size)
          val slope = points.map { case (s, v) => (s - mt) * (v - mv) }.sum / points.map { case (s, _) => (s - mt) * (s - mt) }.sum
          Some(mv + slope * (t - mt))
        }
    }
    val filled = new Array[Any](shape.numX * shape.numY * shape.numT)
    val estimated = new Array[Any](filled.length)
    val mask = new Array[Any](shape.numX * shape.numY)
    for (y <- shape.rangeY; x <- shape.rangeX) {
      var complete = true
      for (t <- shape.rangeT) {
        val i = (t * shape.numY + y) * shape.numX + x
        val (v, isEstimate) = value(x, y, t) match {
          case Some(v) => (Some(v), false)
          case None => (estimate(x, y, t), true)
        }
        filled(i) = v.orNull
        estimated(i) = isEstimate && v.isDefined
        complete &&= v.isDefined
      }
      mask(y * shape.numX + x) = complete && shape.rangeT.exists(t => cube.records(x, y, t) > 0)
    }
    Map(
      resultFilled -> VariableDataXYT(resultFilled, shape, filled),
      resultMask -> VariableDataXY(resultMask, shape, mask),
      resultEstimatedFlag -> VariableDataXYT(resultEstimatedFlag, shape, estimated))
  }
}

/**
 * The Mann-Kendall trend test over time of each location of `input` (only where `mask` is true):
 * S the sum of the signs of all later-minus-earlier differences, its variance corrected for ties,
 * the z-score (S ∓ 1)/√var, its two-sided p-value and the confidence bin of the trend (-3 to 3).
 */
class ManKendallTrendCalculation(val input: CubeVariable, val mask: Option[CubeVariable]) extends CubeCalculation {
  def inputs: Seq[CubeVariable] = input +: mask.toSeq
  val resultZScore = CalculatedCubeVariable(this, s"${input.name}_TREND_ZSCORE")(CubeDimensionality.XY)
  val resultPValue = CalculatedCubeVariable(this, s"${input.name}_TREND_PVALUE")(CubeDimensionality.XY)
  val resultPValueBins = CalculatedCubeVariable(this, s"${input.name}_TREND_BIN")(CubeDimensionality.XY)

  def calculate(cube: CubeValues): Map[CubeVariable, VariableData] = {
    val shape = cube.shape
    val data = cube(input)
    val maskData = mask.map(cube(_))
    val n = shape.numX * shape.numY
    val (z, p, bin) = (new Array[Any](n), new Array[Any](n), new Array[Any](n))
    for (y <- shape.rangeY; x <- shape.rangeX if maskData.forall(_.at(x, y, 0) == true)) {
      val series = shape.rangeT.flatMap(t => CubeMath.toDouble(data.at(x, y, t)))
      val s = (for (i <- series.indices; j <- i + 1 until series.size) yield math.signum(series(j) - series(i))).sum
      val ties = series.groupBy(identity).values.map(_.size.toDouble)
      val k = series.size.toDouble
      val variance = (k * (k - 1) * (2 * k + 5) - ties.map(t => t * (t - 1) * (2 * t + 5)).sum) / 18
      val zScore = if (s == 0 || variance <= 0) 0.0 else (s - math.signum(s)) / math.sqrt(variance)
      val pValue = CubeMath.twoSidedP(zScore)
      val i = y * shape.numX + x
      z(i) = zScore
      p(i) = pValue
      bin(i) = CubeMath.confidenceBin(zScore, pValue)
    }
    Map(
      resultZScore -> VariableDataXY(resultZScore, shape, z),
      resultPValue -> VariableDataXY(resultPValue, shape, p),
      resultPValueBins -> VariableDataXY(resultPValueBins, shape, bin))
  }
}

/**
 * The Getis-Ord Gi* statistic of each bin of a summary: the bins whose centres lie within
 * `distance` (and within `neighborhoodTimeSteps` steps) are its neighbours, itself included, all
 * of weight 1; with n, mean X and standard deviation S of the bins with a value in the scope
 * (the cube, or the bin's time step), Gi* = (Σ x_j − X·W) / (S·√((n·W − W²)/(n − 1))) over its W
 * neighbours with a value. Results: the z-score, its two-sided p-value and the confidence bin
 * (±3 at p ≤ 0.01, ±2 at 0.05, ±1 at 0.10, by the sign of z; else 0). Bins without a value, or
 * without variation around them, have none.
 */
abstract class HotspotGIStarCalculation(val summary: FieldSummary, val distance: Double) extends CubeCalculation {
  def neighborhoodTimeSteps: Int
  def scope: GlobalStatisticVariable.GlobalScope
  def inputs: Seq[CubeVariable] = Seq(summary)
  override def globals: Seq[GlobalStatisticVariable] =
    Seq(GlobalStatisticVariable(summary, Statistic.Count)(scope), GlobalStatisticVariable(summary, Statistic.SampleVariance)(scope))
  val resultZScore = CalculatedCubeVariable(this, s"${summary.name}_GI_ZSCORE")(summary.dimensionality)
  val resultPValue = CalculatedCubeVariable(this, s"${summary.name}_GI_PVALUE")(summary.dimensionality)
  val resultPValueBin = CalculatedCubeVariable(this, s"${summary.name}_GI_BIN")(summary.dimensionality)

  def calculate(cube: CubeValues): Map[CubeVariable, VariableData] = {
    val shape = cube.shape
    val data = cube(summary)
    val numT = if (summary.dimensionality == CubeDimensionality.XY) 1 else shape.numT
    val values = Array.tabulate(numT, shape.numY, shape.numX)((t, y, x) => CubeMath.toDouble(data.at(x, y, t)))
    val reach = (distance / cube.cellSize + 1e-9).toInt
    val offsets = for {
      dy <- -reach to reach; dx <- -reach to reach
      if math.hypot(dx, dy) * cube.cellSize <= distance * (1 + 1e-9)
    } yield (dx, dy)
    // (n, mean, standard deviation) of the scope of each time step
    val scopes = (0 until numT).map(t => if (scope == GlobalStatisticVariable.GlobalScope.TimeStep) Seq(t) else 0 until numT)
      .map { steps =>
        val xs = for (t <- steps; row <- values(t); v <- row.flatten) yield v
        val mean = xs.sum / xs.size
        (xs.size.toDouble, mean, math.sqrt(math.max(0.0, xs.map(v => v * v).sum / xs.size - mean * mean)))
      }
    val size = numT * shape.numY * shape.numX
    val (z, p, bin) = (new Array[Any](size), new Array[Any](size), new Array[Any](size))
    for (t <- 0 until numT; y <- shape.rangeY; x <- shape.rangeX if values(t)(y)(x).isDefined) {
      val neighbors = for {
        dt <- -neighborhoodTimeSteps to neighborhoodTimeSteps if t + dt >= 0 && t + dt < numT
        (dx, dy) <- offsets if shape.rangeX.contains(x + dx) && shape.rangeY.contains(y + dy)
        v <- values(t + dt)(y + dy)(x + dx)
      } yield v
      val (n, mean, s) = scopes(t)
      val w = neighbors.size.toDouble
      val denominator = s * math.sqrt((n * w - w * w) / (n - 1))
      if (n > 1 && denominator > 0) {
        val zScore = (neighbors.sum - mean * w) / denominator
        val pValue = CubeMath.twoSidedP(zScore)
        val i = (t * shape.numY + y) * shape.numX + x
        z(i) = zScore
        p(i) = pValue
        bin(i) = CubeMath.confidenceBin(zScore, pValue)
      }
    }
    def result(v: CalculatedCubeVariable, a: Array[Any]): (CubeVariable, VariableData) =
      v -> (if (numT == 1 && summary.dimensionality == CubeDimensionality.XY) VariableDataXY(v, shape, a) else VariableDataXYT(v, shape, a))
    Map(result(resultZScore, z), result(resultPValue, p), result(resultPValueBin, bin))
  }
}

object HotspotGIStarCalculation {
  /** The fewest features a hot spot analysis accepts (in the cube, or per time step). */
  val MinFeatures: Int = 30
}

/** Gi* over bins only; its global statistics are over the whole cube. */
class HotspotGIStarCalculationXY(summary: FieldSummary, distance: Double)
  extends HotspotGIStarCalculation(summary, distance) {
  val neighborhoodTimeSteps: Int = 0
  val scope: GlobalStatisticVariable.GlobalScope = GlobalStatisticVariable.GlobalScope.Cube
}

/**
 * Gi* over bins and time steps: neighbors within `distance` and within `neighborhoodTimeSteps`
 * steps; the global statistics are taken per `scope`.
 */
class HotspotGIStarCalculationXYT(summary: FieldSummary, distance: Double, val neighborhoodTimeSteps: Int,
                                  val scope: GlobalStatisticVariable.GlobalScope)
  extends HotspotGIStarCalculation(summary, distance)

/** Numbers of the calculations: values as doubles, p-values and confidence bins. */
private[cube] object CubeMath {

  /** A value as a double; null, NaN and non-numbers as None. */
  def toDouble(v: Any): Option[Double] = v match {
    case n: java.lang.Number if !n.doubleValue.isNaN => Some(n.doubleValue)
    case _ => None
  }

  /** The two-sided p-value of a standard normal z-score: erfc(|z|/√2), at most 1. */
  def twoSidedP(z: Double): Double = math.min(1.0, erfc(math.abs(z) / math.sqrt(2.0)))

  /** ±3, ±2, ±1 (by the sign of z) at p ≤ 0.01, 0.05, 0.10; else 0. */
  def confidenceBin(z: Double, p: Double): Double = {
    val level = if (p <= 0.01) 3 else if (p <= 0.05) 2 else if (p <= 0.10) 1 else 0
    if (level == 0) 0.0 else math.signum(z) * level
  }

  /** The complementary error function (Chebyshev fit, fractional error below 1.2e-7). */
  def erfc(x: Double): Double = {
    val z = math.abs(x)
    val t = 1.0 / (1.0 + 0.5 * z)
    val r = t * math.exp(-z * z - 1.26551223 + t * (1.00002368 + t * (0.37409196 + t * (0.09678418 +
      t * (-0.18628806 + t * (0.27886807 + t * (-1.13520398 + t * (1.48851587 + t * (-0.82215223 + t * 0.17087277)))))))))
    if (x >= 0) r else 2 - r
  }
}
