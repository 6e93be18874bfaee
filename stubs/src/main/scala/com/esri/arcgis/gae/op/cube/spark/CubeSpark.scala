// Stand-in for the analytics engine's space-time cube aggregation on Spark (com.esri.arcgis.gae.op.cube.spark).
package com.esri.arcgis.gae.op.cube.spark

import com.esri.arcgis.gae.GAContext
import com.esri.arcgis.gae.op.cube.{CubeMesh, CubeShape, CubeVariable, TimeStepAlignment, VariableData}
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.st.time.{Duration, Interval}

/** What is known of the features a cube is built from: their count. */
case class FeatureMetrics(count: Long)

/** The size of a cube: its features, its time steps and its number of bins (bins times steps). */
case class CubeMetrics(featureMetrics: FeatureMetrics, timeStepRange: Range, numBins: Long)

/**
  * Lays a cube over features: bins of the mesh over their extent and, with a step size, time steps
  * aligned as asked over their time span. Gives the cube's metrics and shape.
  */
trait CubeSummarizer extends Serializable {

  def cubeMetrics: CubeMetrics

  def cubeShape: CubeShape

  /** The time span of time step `t`. */
  def mkBinInterval(t: Int): Interval
}

object CubeSummarizer {

  /** A cube over bins and time steps of `stepSize`. */
  def apply(features: FeatureRDD, variables: Seq[CubeVariable], mesh: CubeMesh.Type,
            stepSize: Duration, alignment: TimeStepAlignment): CubeSummarizer =
    throw new UnsupportedOperationException("not done yet: CubeSummarizer")

  /** A cube over bins only. */
  def apply(features: FeatureRDD, variables: Seq[CubeVariable], mesh: CubeMesh.Type): CubeSummarizer =
    throw new UnsupportedOperationException("not done yet: CubeSummarizer")
}

/**
  * Computes the variables of a cube on Spark: the summaries of the features per bin, then the
  * calculations over them. `eventHandler` is told of intermediate results.
  */
class CubeProcessor(val ga: GAContext, val summarizer: CubeSummarizer, val variables: Seq[CubeVariable],
                    val eventHandler: PartialFunction[CubeProcessor.Event, Unit] = PartialFunction.empty) {

  /** Calls `f` once per variable with a function that gives its values. */
  def foreachLocalVariableDataResult(variables: Seq[CubeVariable], f: (() => VariableData) => Unit): Unit =
    throw new UnsupportedOperationException("not done yet: CubeProcessor")

  /** One polygon per bin with the variables' values as attributes. */
  def getResultAsFeaturesXY(variables: Seq[CubeVariable]): FeatureRDD =
    throw new UnsupportedOperationException("not done yet: CubeProcessor")

  /** One polygon per bin and time step with the variables' values as attributes. */
  def getResultAsFeaturesXYZ(variables: Seq[CubeVariable]): FeatureRDD =
    throw new UnsupportedOperationException("not done yet: CubeProcessor")
}

object CubeProcessor {

  /** What the processor reports while it works. */
  sealed trait Event

  object Event {
    /** The global statistics (counts, variances) are known. */
    case class GlobalVariablesCalculated(data: Seq[VariableData]) extends Event
  }
}
