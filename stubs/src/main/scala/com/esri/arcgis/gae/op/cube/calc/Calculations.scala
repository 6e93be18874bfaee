// Stand-in for the analytics engine's space-time cube calculations (com.esri.arcgis.gae.op.cube.calc).
package com.esri.arcgis.gae.op.cube.calc

import com.esri.arcgis.gae.op.cube.{CalculatedCubeVariable, CubeCalculation, CubeVariable, FieldSummary, GlobalStatisticVariable}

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
  * Fills the empty bins of `summary` by `fillType`: the filled values, a mask of the bins that
  * can be filled, and a flag of the bins whose value was estimated.
  */
case class FillCalculation(summary: FieldSummary, fillType: FillType) extends CubeCalculation {
  def inputs: Seq[CubeVariable] = Seq(summary)
  val resultFilled = CalculatedCubeVariable(this, s"${summary.name}_${fillType.key}")
  val resultMask = CalculatedCubeVariable(this, s"${summary.name}_${fillType.key}_MASK")
  val resultEstimatedFlag = CalculatedCubeVariable(this, s"${summary.name}_${fillType.key}_ESTIMATED")
}

/** The Mann-Kendall trend over time of each bin of `input` (only where `mask` is true). */
class ManKendallTrendCalculation(val input: CubeVariable, val mask: Option[CubeVariable]) extends CubeCalculation {
  def inputs: Seq[CubeVariable] = input +: mask.toSeq
  val resultZScore = CalculatedCubeVariable(this, s"${input.name}_TREND_ZSCORE")
  val resultPValue = CalculatedCubeVariable(this, s"${input.name}_TREND_PVALUE")
  val resultPValueBins = CalculatedCubeVariable(this, s"${input.name}_TREND_BIN")
}

/** The Getis-Ord Gi* statistic of each bin of a summary, within a neighborhood distance. */
abstract class HotspotGIStarCalculation(val summary: FieldSummary, val distance: Double) extends CubeCalculation {
  def inputs: Seq[CubeVariable] = Seq(summary)
  val resultZScore = CalculatedCubeVariable(this, s"${summary.name}_GI_ZSCORE")
  val resultPValue = CalculatedCubeVariable(this, s"${summary.name}_GI_PVALUE")
  val resultPValueBin = CalculatedCubeVariable(this, s"${summary.name}_GI_BIN")
}

object HotspotGIStarCalculation {
  /** The fewest features a hot spot analysis accepts (in the cube, or per time step). */
  val MinFeatures: Int = 30
}

/** Gi* over bins only. */
class HotspotGIStarCalculationXY(summary: FieldSummary, distance: Double)
  extends HotspotGIStarCalculation(summary, distance)

/**
  * Gi* over bins and time steps: neighbors within `distance` and within `neighborhoodTimeSteps`
  * steps; the global statistics are taken per `scope`.
  */
class HotspotGIStarCalculationXYT(summary: FieldSummary, distance: Double, val neighborhoodTimeSteps: Int,
                                  val scope: GlobalStatisticVariable.GlobalScope)
  extends HotspotGIStarCalculation(summary, distance)
