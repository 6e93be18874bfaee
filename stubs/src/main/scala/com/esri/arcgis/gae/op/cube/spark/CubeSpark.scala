// Stand-in for the analytics engine's space-time cube aggregation on Spark (com.esri.arcgis.gae.op.cube.spark).
package com.esri.arcgis.gae.op.cube.spark

import java.time.{ZoneOffset, Instant => JInstant}

import com.esri.arcgis.gae.GAContext
import com.esri.arcgis.gae.op.cube.{CalculatedCubeVariable, CubeDimensionality, CubeException, CubeMesh, CubeShape, CubeValues, CubeVariable, FieldSummary, GlobalStatisticVariable, TimeStepAlignment, VariableData, VariableDataScalar, VariableDataT, VariableDataXY, VariableDataXYT}
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.st.bins.mesh.GridMesh
import com.esri.arcgis.st.geometry.{SpatialReference, SpatialReferences}
import com.esri.arcgis.st.stats.{Statistic, SummaryStatistic, SummaryStatisticAccumulator}
import com.esri.arcgis.st.time.{Duration, Instant, Interval, TimeType}
import com.esri.arcgis.st.{Attribute, AttributeDataType, Feature, FeatureSchema, GeometryInfo, NumericDataType, TimeInfo}
import com.esri.core.geometry.{Geometry, Point, Polygon}

import scala.collection.mutable

/** What is known of the features a cube is built from: their count. */
case class FeatureMetrics(count: Long)

/** The size of a cube: its features, its time steps and its number of bins (bins times steps). */
case class CubeMetrics(featureMetrics: FeatureMetrics, timeStepRange: Range, numBins: Long,
                       grid: CubeGrid, timeSteps: Option[TimeSteps], sref: Option[SpatialReference])

/**
 * The bins of a cube: `numX` by `numY` squares of `cellSize` of the grid aligned to the origin, the
 * first at column `column0` and row `row0` of that grid.
 */
case class CubeGrid(cellSize: Double, column0: Long, row0: Long, numX: Int, numY: Int) {

  /** The bin (x, y) that holds the point; it may lie outside the cube. */
  def binOf(px: Double, py: Double): (Long, Long) =
    (math.floor(px / cellSize).toLong - column0, math.floor(py / cellSize).toLong - row0)

  def centerX(x: Int): Double = (column0 + x + 0.5) * cellSize

  def centerY(y: Int): Double = (row0 + y + 0.5) * cellSize

  def cellPolygon(x: Int, y: Int): Polygon = GridMesh(cellSize).cellPolygon((column0 + x, row0 + y))
}

/**
 * Time steps of `step` laid from `reference` (epoch milliseconds): with b(k) the reference plus k
 * steps (UTC calendar), step k spans [b(k), b(k + 1)), or with `endAligned` (b(k − 1), b(k)]; the
 * cube's steps are `first` to `first + count − 1`.
 */
case class TimeSteps(step: Duration, reference: Long, endAligned: Boolean, first: Long, count: Int) {

  def boundary(k: Long): Long =
    JInstant.ofEpochMilli(reference).atZone(ZoneOffset.UTC).plus(k * step.scalar, step.unit.chronoUnit).toInstant.toEpochMilli

  /** The step k that holds the time. */
  def stepOf(ms: Long): Long = {
    var k = step.durationsBetween(reference, ms)
    if (endAligned) {
      while (boundary(k) < ms) k += 1
      while (boundary(k - 1) >= ms) k -= 1
    } else {
      while (boundary(k) > ms) k -= 1
      while (boundary(k + 1) <= ms) k += 1
    }
    k
  }

  /** The index in the cube of the step that holds the time, if the cube has it. */
  def indexOf(ms: Long): Option[Int] = {
    val i = stepOf(ms) - first
    if (i >= 0 && i < count) Some(i.toInt) else None
  }

  /** The span of the cube's step `t`. */
  def interval(t: Int): Interval = {
    val k = first + t
    if (endAligned) Interval(Instant(boundary(k - 1)), Instant(boundary(k))) else Interval(Instant(boundary(k)), Instant(boundary(k + 1)))
  }
}

object TimeSteps {

  /**
   * The steps that cover `start` to `end`: ending at `end` (EndTime), starting at `start`
   * (StartTime), or laid from a reference time.
   */
  def apply(step: Duration, alignment: TimeStepAlignment, start: Long, end: Long): TimeSteps = {
    if (step.scalar <= 0) throw new IllegalArgumentException(s"The time step interval $step is not positive")
    val laid = alignment match {
      case TimeStepAlignment.EndTime => TimeSteps(step, end, endAligned = true, 0, 0)
      case TimeStepAlignment.StartTime => TimeSteps(step, start, endAligned = false, 0, 0)
      case TimeStepAlignment.ReferenceTime(reference) => TimeSteps(step, reference.milliseconds, endAligned = false, 0, 0)
    }
    val first = laid.stepOf(start)
    laid.copy(first = first, count = (laid.stepOf(end) - first + 1).toInt)
  }
}

/**
 * Lays a cube over point features: square bins of the mesh over their extent and, with a step
 * size, time steps aligned as asked over their time span. Features without a point, or without a
 * time in a cube with time, are left out. Gives the cube's metrics and shape.
 */
class CubeSummarizer private(@transient val features: FeatureRDD, val cubeMetrics: CubeMetrics) extends Serializable {

  def cubeShape: CubeShape = CubeShape(cubeMetrics.grid.numX, cubeMetrics.grid.numY, cubeMetrics.timeStepRange.length)

  /** The time span of time step `t`. */
  def mkBinInterval(t: Int): Interval =
    cubeMetrics.timeSteps.map(_.interval(t)).getOrElse(throw new IllegalStateException("The cube has no time steps"))
}

object CubeSummarizer {

  /** A cube over bins and time steps of `stepSize`. */
  def apply(features: FeatureRDD, variables: Seq[CubeVariable], mesh: CubeMesh.Type,
            stepSize: Duration, alignment: TimeStepAlignment): CubeSummarizer =
    summarize(features, variables, mesh, Some(stepSize -> alignment))

  /** A cube over bins only. */
  def apply(features: FeatureRDD, variables: Seq[CubeVariable], mesh: CubeMesh.Type): CubeSummarizer =
    summarize(features, variables, mesh, None)

  /** The bin (flat index, see VariableDataXYT) of a feature, if it lies in the cube. */
  private[spark] def place(f: Feature, grid: CubeGrid, steps: Option[TimeSteps]): Option[Int] = f.geometry match {
    case p: Point if !p.isEmpty =>
      val (x, y) = grid.binOf(p.getX, p.getY)
      val t = steps match {
        case None => Some(0)
        case Some(s) => millis(f).flatMap(s.indexOf)
      }
      t.filter(_ => x >= 0 && x < grid.numX && y >= 0 && y < grid.numY).map(t => (t * grid.numY + y.toInt) * grid.numX + x.toInt)
    case _ => None
  }

  /** An instant's time, or an interval's start. */
  private def millis(f: Feature): Option[Long] = f.time match {
    case i: Instant => Some(i.milliseconds)
    case i: Interval if !i.isEmpty => Some(i.start.milliseconds)
    case _ => None
  }

  private def summarize(features: FeatureRDD, variables: Seq[CubeVariable], mesh: CubeMesh.Type,
                        step: Option[(Duration, TimeStepAlignment)]): CubeSummarizer = {
    val schema = features.featureSchema
    if (!schema.sref.exists(SpatialReferences.isProjected)) throw new CubeException.NotProjected
    CubeProcessor.summaries(variables).foreach { s =>
      if (s.statistic != Statistic.RecordCount && s.statistic != Statistic.Count) {
        val index = schema.attributeIndex(s.fieldName)
        if (index < 0 || !schema.attributes(index).dataType.isInstanceOf[NumericDataType]) throw new CubeException.NotNumeric(s.fieldName)
      }
    }
    val cellSize = mesh match {
      case CubeMesh.Type.Grid(size) => size
    }
    val timed = step.isDefined
    // count, xmin, ymin, xmax, ymax, tmin, tmax of the usable features
    type Extent = (Long, Double, Double, Double, Double, Long, Long)
    val empty: Extent = (0L, Double.MaxValue, Double.MaxValue, -Double.MaxValue, -Double.MaxValue, Long.MaxValue, Long.MinValue)
    val (count, xmin, ymin, xmax, ymax, tmin, tmax) = features
      .flatMap { f =>
        f.geometry match {
          case p: Point if !p.isEmpty =>
            val t = millis(f)
            if (timed && t.isEmpty) None else Some((p.getX, p.getY, t.getOrElse(0L)))
          case _ => None
        }
      }
      .aggregate(empty)(
        { case (e, (x, y, t)) => (e._1 + 1, math.min(e._2, x), math.min(e._3, y), math.max(e._4, x), math.max(e._5, y), math.min(e._6, t), math.max(e._7, t)) },
        { case (a, b) => (a._1 + b._1, math.min(a._2, b._2), math.min(a._3, b._3), math.max(a._4, b._4), math.max(a._5, b._5), math.min(a._6, b._6), math.max(a._7, b._7)) })
    if (count == 0) throw new CubeException.ZeroFeatures
    val (column0, row0) = (math.floor(xmin / cellSize).toLong, math.floor(ymin / cellSize).toLong)
    val (numX, numY) = (math.floor(xmax / cellSize).toLong - column0 + 1, math.floor(ymax / cellSize).toLong - row0 + 1)
    val grid = CubeGrid(cellSize, column0, row0, numX.toInt, numY.toInt)
    val steps = step.map { case (size, alignment) => TimeSteps(size, alignment, tmin, tmax) }
    val numT = steps.map(_.count).getOrElse(1)
    new CubeSummarizer(features, CubeMetrics(FeatureMetrics(count), 0 until numT, numX * numY * numT, grid, steps, schema.sref))
  }
}

/**
 * Computes the variables of a cube: the summaries of the features per bin on Spark (collected to
 * the driver), the global statistics the calculations take (then `eventHandler` is told of them),
 * then the calculations over them, each once.
 */
class CubeProcessor(val ga: GAContext, val summarizer: CubeSummarizer, val variables: Seq[CubeVariable],
                    val eventHandler: PartialFunction[CubeProcessor.Event, Unit] = PartialFunction.empty) {

  private val metrics = summarizer.cubeMetrics
  private val shape = summarizer.cubeShape

  private lazy val cube: CubeProcessor.Values = {
    val schema = summarizer.features.featureSchema
    val needed = CubeProcessor.closure(variables)
    val summaries = CubeProcessor.summaries(needed)
    val prototype = (summaries.map(s => SummaryStatistic(s.statistic, s.fieldName)) :+ SummaryStatistic(Statistic.RecordCount, null))
      .map(_.createAccumulator(schema)).toArray
    val (grid, steps) = (metrics.grid, metrics.timeSteps)
    val cells = summarizer.features
      .flatMap(f => CubeSummarizer.place(f, grid, steps).map(_ -> f))
      .aggregateByKey(prototype)((acc, f) => { acc.foreach(_.add(f)); acc }, (a, b) => { a.zip(b).foreach { case (x, y) => x.merge(y) }; a })
      .collect().toMap
    val numBins = metrics.numBins.toInt
    def result(acc: Option[SummaryStatisticAccumulator], i: Int): Any =
      acc.getOrElse(prototype(i)).getResult match {
        case d: Double if d.isNaN => null
        case n: java.lang.Number => n.doubleValue
      }
    val records = Array.tabulate(numBins)(i => cells.get(i).map(_.last.getResult.asInstanceOf[Long]).getOrElse(0L))
    val values = new CubeProcessor.Values(shape, metrics.grid.cellSize, records)
    summaries.zipWithIndex.foreach { case (s, k) =>
      values(s) = s.dimensionality match {
        case CubeDimensionality.XYT => VariableDataXYT(s, shape, Array.tabulate(numBins)(i => result(cells.get(i).map(_(k)), k)))
        case CubeDimensionality.XY => VariableDataXY(s, shape, Array.tabulate(shape.numX * shape.numY) { i =>
          val merged = shape.rangeT.flatMap(t => cells.get(t * shape.numX * shape.numY + i)).map(_(k))
          result(merged.reduceOption(_.merge(_)), k)
        })
      }
    }
    val globals = needed.collect { case g: GlobalStatisticVariable => CubeProcessor.global(g, values) }
    globals.foreach(g => values(g.variable) = g)
    if (globals.nonEmpty) eventHandler.applyOrElse(CubeProcessor.Event.GlobalVariablesCalculated(globals), (_: CubeProcessor.Event) => ())
    values
  }

  /** Calls `f` once per variable with a function that gives its values. */
  def foreachLocalVariableDataResult(variables: Seq[CubeVariable], f: (() => VariableData) => Unit): Unit =
    variables.foreach(v => f(() => cube(v)))

  /** One polygon per bin with the variables' values as attributes (Float64, named by the variables). */
  def getResultAsFeaturesXY(variables: Seq[CubeVariable]): FeatureRDD = {
    val data = variables.map(cube(_))
    val rows = for (y <- shape.rangeY; x <- shape.rangeX) yield
      Feature(data.map(d => CubeProcessor.number(d.at(x, y, 0))).toArray, metrics.grid.cellPolygon(x, y), null)
    features(variables, rows, None)
  }

  /** One polygon per bin and time step with the variables' values as attributes and the step's span as time. */
  def getResultAsFeaturesXYZ(variables: Seq[CubeVariable]): FeatureRDD = {
    val data = variables.map(cube(_))
    val rows = for (t <- shape.rangeT; y <- shape.rangeY; x <- shape.rangeX) yield
      Feature(data.map(d => CubeProcessor.number(d.at(x, y, t))).toArray, metrics.grid.cellPolygon(x, y), summarizer.mkBinInterval(t))
    features(variables, rows, Some(TimeInfo(TimeType.Interval, summarizer.features.featureSchema.time.flatMap(_.timeReference))))
  }

  private def features(variables: Seq[CubeVariable], rows: Seq[Feature], time: Option[TimeInfo]): FeatureRDD = {
    val schema = FeatureSchema(variables.map(v => Attribute(v.name, AttributeDataType.Float64, nullable = true)),
      Some(GeometryInfo(Geometry.Type.Polygon, metrics.sref)), time)
    FeatureRDD(ga, ga.sparkContext.parallelize(rows), schema)
  }
}

object CubeProcessor {

  /** What the processor reports while it works. */
  sealed trait Event

  object Event {
    /** The global statistics (counts, variances) are known. */
    case class GlobalVariablesCalculated(data: Seq[VariableData]) extends Event
  }

  /** The variables and all they are calculated from, each once, inputs first. */
  private[spark] def closure(variables: Seq[CubeVariable]): Seq[CubeVariable] = variables.flatMap {
    case c: CalculatedCubeVariable => closure(c.calculation.inputs ++ c.calculation.globals) :+ c
    case g: GlobalStatisticVariable => closure(Seq(g.variable)) :+ g
    case v => Seq(v)
  }.distinct

  /** The field summaries among the variables and what they are calculated from. */
  private[spark] def summaries(variables: Seq[CubeVariable]): Seq[FieldSummary] =
    closure(variables).collect { case s: FieldSummary => s }

  /** A value as a Float64 attribute: numbers as doubles, booleans as 1 and 0, else null. */
  private def number(v: Any): Any = v match {
    case n: java.lang.Number => n.doubleValue
    case b: Boolean => if (b) 1.0 else 0.0
    case _ => null
  }

  /**
   * A global statistic over the cube (a scalar) or per time step: Count is the number of features,
   * the other statistics are taken over the variable's values in the bins (a sample variance of
   * fewer than two values is 0: nothing varies).
   */
  private def global(g: GlobalStatisticVariable, values: Values): VariableData = {
    val shape = values.shape
    def over(steps: Seq[Int]): Any =
      if (g.statistic == Statistic.Count) {
        (for (t <- steps; y <- shape.rangeY; x <- shape.rangeX) yield values.records(x, y, t)).sum
      } else {
        val data = values(g.variable)
        val acc = new SummaryStatisticAccumulator(g.statistic, 0)
        for (t <- steps; y <- shape.rangeY; x <- shape.rangeX) acc.add(Feature(Array(data.at(x, y, t)), null, null))
        acc.getResult match {
          case d: Double if d.isNaN && g.statistic == Statistic.SampleVariance => 0.0
          case d: Double if d.isNaN => null
          case v => v
        }
      }
    g.scope match {
      case GlobalStatisticVariable.GlobalScope.Cube => VariableDataScalar(g, shape, over(shape.rangeT))
      case GlobalStatisticVariable.GlobalScope.TimeStep => VariableDataT(g, shape, shape.rangeT.map(t => over(Seq(t))).toArray)
    }
  }

  /** The values of a cube's variables; a calculated one is calculated when first asked for. */
  private[spark] class Values(val shape: CubeShape, val cellSize: Double, recordCounts: Array[Long]) extends CubeValues {

    private val data = mutable.HashMap[CubeVariable, VariableData]()

    def records(x: Int, y: Int, t: Int): Long = recordCounts((t * shape.numY + y) * shape.numX + x)

    def update(v: CubeVariable, d: VariableData): Unit = data(v) = d

    def apply(v: CubeVariable): VariableData = data.getOrElse(v, v match {
      case c: CalculatedCubeVariable =>
        c.calculation.calculate(this).foreach { case (k, d) => data(k) = d }
        data(v)
      case other => throw new IllegalArgumentException(s"The cube has no variable ${other.name}")
    })
  }
}
