// Stand-in for the analytics engine's density operators (com.esri.arcgis.gae.op.density).
package com.esri.arcgis.gae.op.density

import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.st.bins.TimeSlices
import com.esri.arcgis.st.bins.mesh.{MeshNeighborhood, UniformMesh}
import com.esri.arcgis.st.geometry.{Distance, SpatialReference, SpatialReferences}
import com.esri.arcgis.st.spark.density.DensityMesh
import com.esri.arcgis.st.stats.{Statistic, StatisticsSummarizer, SummaryStatistic}
import com.esri.arcgis.st.time.{Instant, Interval, TimeCycle, TimeType}
import com.esri.arcgis.st.{AttributeDataType, Feature, FeatureSchema, GeometryInfo, TimeInfo}
import com.esri.core.geometry.{Geometry, Point, Point2D}

/**
 * Uniform density: for each cell of `mesh` (and time step of `timeStep`), each statistic of the
 * features within the cells of `neighborhood` around it, divided by the neighborhood's area (its
 * cells' area) in `areaUnit` (an area unit code; the spatial reference's unit when None).
 * Only cells with features in their neighbourhood are returned; each has one Float64 field per
 * statistic, in order, tagged with the statistic's field tag.
 */
object PointDensity {
  def apply(features: FeatureRDD, mesh: UniformMesh, timeStep: Option[TimeCycle], neighborhood: MeshNeighborhood,
            statistics: Seq[SummaryStatistic], areaUnit: Option[Int]): FeatureRDD = {
    val schema = features.featureSchema
    val radius = neighborhood match {
      case MeshNeighborhood.CircleCenterToCenter(cellRadius) => cellRadius
    }
    val offsets = DensityCells.offsetsWithin(mesh, radius)
    val area = offsets.size * mesh.cellPolygon((0L, 0L)).calculateArea2D()
    val perUnitArea = DensityCells.unitArea(schema.sref, areaUnit) / area
    val summarizer = new StatisticsSummarizer(schema, statistics, Nil)
    val densities = features
      .flatMap { f =>
        DensityCells.place(f, mesh, timeStep).toSeq.flatMap { case ((column, row), slice) =>
          offsets.map { case (dc, dr) => (((column + dc, row + dr), slice), f) }
        }
      }
      .aggregateByKey(summarizer.zero())(summarizer.add, summarizer.merge)
      .map { case ((cell, slice), accumulators) =>
        val values = summarizer.values(accumulators).map {
          case null => null
          case v: java.lang.Number => v.doubleValue * perUnitArea
        }
        Feature(values, mesh.cellPolygon(cell), slice.orNull)
      }
    FeatureRDD(features.gaContext, densities, DensityCells.outputSchema(schema, statistics, timeStep.isDefined))
  }
}

/**
 * Kernel density: for each cell of `mesh` (and time step), the record count and sums of the
 * features within `radius` of the cell's centre, each feature weighted by a quartic kernel of its
 * distance (3/(π r²)·(1 − (d/r)²)², which integrates to 1 over the circle), per area in `areaUnit`.
 * Only cells with features within the radius are returned; fields as for [[PointDensity]].
 */
object KernelDensity {
  def apply(features: FeatureRDD, mesh: DensityMesh, timeStep: Option[TimeCycle], radius: Distance,
            statistics: Seq[SummaryStatistic], areaUnit: Option[Int]): FeatureRDD = {
    val schema = features.featureSchema
    statistics.foreach { s =>
      if (s.statistic != Statistic.RecordCount && s.statistic != Statistic.Sum)
        throw new IllegalArgumentException(s"Kernel density gives counts and sums, not ${s.statistic}")
    }
    val indexes = statistics.map { s =>
      if (s.statistic == Statistic.RecordCount) -1
      else {
        s.createAccumulator(schema) // fails for a missing field
        schema.attributeIndex(s.fieldName)
      }
    }.toArray
    val r = radius.convertTo(Option(mesh.sref))
    if (!(r > 0)) throw new IllegalArgumentException(s"The radius must be positive: $radius")
    val center = mesh.cellCenter((0L, 0L))
    val cellRadius = {
      val polygon = mesh.cellPolygon((0L, 0L))
      (0 until polygon.getPointCount).map(i => DensityCells.distance(polygon.getXY(i), center)).max
    }
    val candidates = DensityCells.offsetsWithin(mesh, r + cellRadius)
    val perUnitArea = DensityCells.unitArea(Option(mesh.sref), areaUnit)
    val densities = features
      .flatMap { f =>
        DensityCells.place(f, mesh, timeStep).toSeq.flatMap { case ((column, row), slice) =>
          val p = f.geometry.asInstanceOf[Point]
          candidates.flatMap { case (dc, dr) =>
            val cell = (column + dc, row + dr)
            val d = DensityCells.distance(mesh.cellCenter(cell), p.getXY)
            if (d > r) None
            else {
              val q = 1 - (d / r) * (d / r)
              val k = 3.0 / (math.Pi * r * r) * q * q
              Some(((cell, slice), indexes.map { i =>
                if (i < 0) k
                else f(i) match {
                  case n: java.lang.Number => k * n.doubleValue
                  case _ => 0.0
                }
              }))
            }
          }
        }
      }
      .reduceByKey((a, b) => a.zip(b).map { case (x, y) => x + y })
      .map { case ((cell, slice), sums) => Feature(sums.map(v => (v * perUnitArea): Any), mesh.cellPolygon(cell), slice.orNull) }
    FeatureRDD(features.gaContext, densities, DensityCells.outputSchema(schema, statistics, timeStep.isDefined))
  }
}

/** What both densities share: cells around a cell, placing points, area units and the output schema. */
private object DensityCells {

  /** Square metres per area unit. */
  private val SquareMeters: Map[Int, Double] = Map(
    109401 -> 1e4, // hectares
    109403 -> 4046.8564224, // acres
    109404 -> 1.0, // square metres
    109406 -> 0.09290304, // square feet
    109413 -> 2589988.110336, // square miles
    109414 -> 1e6, // square kilometres
    109442 -> 0.83612736) // square yards

  /** The area of one `areaUnit` in square units of `sref` (1 without a unit). */
  def unitArea(sref: Option[SpatialReference], areaUnit: Option[Int]): Double = areaUnit match {
    case None => 1.0
    case Some(code) =>
      val m2 = SquareMeters.getOrElse(code, throw new IllegalArgumentException(s"Unknown area unit $code"))
      val metersPerUnit = sref.map(SpatialReferences.metersPerUnit).getOrElse(1.0)
      m2 / (metersPerUnit * metersPerUnit)
  }

  def distance(a: Point2D, b: Point2D): Double = math.hypot(a.x - b.x, a.y - b.y)

  /** The cell offsets whose centres lie within `radius` of the centre of cell (0, 0). */
  def offsetsWithin(mesh: UniformMesh, radius: Double): Seq[(Long, Long)] = {
    val c0 = mesh.cellCenter((0L, 0L))
    val step = math.min(distance(mesh.cellCenter((1L, 0L)), c0), distance(mesh.cellCenter((0L, 1L)), c0))
    val k = (math.ceil(radius / step) * 2 + 2).toLong
    for {
      dc <- -k to k
      dr <- -k to k
      if distance(mesh.cellCenter((dc, dr)), c0) <= radius * (1 + 1e-12)
    } yield (dc, dr)
  }

  /** The cell of a point feature, and its time slice when there are slices; None when it has neither. */
  def place(f: Feature, mesh: UniformMesh, timeStep: Option[TimeCycle]): Option[((Long, Long), Option[Interval])] =
    f.geometry match {
      case p: Point if !p.isEmpty =>
        val cell = mesh.cellAt(p.getX, p.getY)
        timeStep match {
          case None => Some((cell, None))
          case Some(cycle) => TimeSlices.sliceOf(cycle, f.time).map { k =>
            val (start, end) = TimeSlices.slice(cycle, k)
            (cell, Some(Interval(Instant(start), Instant(end))))
          }
        }
      case _ => None
    }

  def outputSchema(schema: FeatureSchema, statistics: Seq[SummaryStatistic], sliced: Boolean): FeatureSchema =
    FeatureSchema(
      new StatisticsSummarizer(schema, statistics, Nil).attributes.map(_.copy(dataType = AttributeDataType.Float64)),
      Some(GeometryInfo(Geometry.Type.Polygon, schema.sref)),
      if (sliced) Some(TimeInfo(TimeType.Interval, schema.time.flatMap(_.timeReference))) else None)
}
