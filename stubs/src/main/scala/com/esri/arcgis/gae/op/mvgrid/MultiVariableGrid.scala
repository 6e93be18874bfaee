// Stand-in for the analytics engine's multi-variable grid (com.esri.arcgis.gae.op.mvgrid).
package com.esri.arcgis.gae.op.mvgrid

import com.esri.arcgis.gae.io.sql.WhereClause
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.st.bins.mesh.{GridMesh, HexMesh, UniformMesh}
import com.esri.arcgis.st.geometry.{Distance, Envelope, Geometry, GeometryType, Point2D, SpatialReference}
import com.esri.arcgis.st.spark.FeatureSchemaRDD
import com.esri.arcgis.st.stats.{Statistic, SummaryStatistic, SummaryStatisticAccumulator}
import com.esri.arcgis.st.{Attribute, AttributeDataType, Feature, FeatureSchema, GeometryInfo, MissingFieldsException}
import com.esri.core.geometry.{Envelope2D, MultiPoint, OperatorDistance, OperatorIntersects, OperatorTouches, Point, Polygon, Transformation2D}
import org.apache.spark.rdd.RDD

/** The shape of the grid's bins. */
sealed trait GridType extends Serializable

object GridType {
  case object Square extends GridType
  case object Hex extends GridType
}

/**
 * A variable computed for each bin of the grid into the field `outFieldName`, from the features of
 * `layer` that the where clause `filter` accepts (all when None).
 */
case class CalculatedVariable(kind: VariableKind, layer: FeatureRDD, outFieldName: String, filter: Option[String]) {
  override def toString: String = s"$outFieldName: $kind${filter.map(f => s" where $f").getOrElse("")}"

  /** The features of `features` (the layer's, projected) that the filter accepts. */
  private[mvgrid] def accepted(features: FeatureRDD): FeatureRDD =
    filter.fold(features)(sql => WhereClause(sql).get.createFilter(features.featureSchema).filterRDD(features))
}

/**
 * What a grid variable computes; `mkVariable` binds it to a layer and an output field (checking the
 * filter and the fields it reads against the layer).
 */
sealed abstract class VariableKind extends Serializable {
  def mkVariable(layer: FeatureRDD, outFieldName: String, filter: Option[String]): CalculatedVariable = {
    filter.foreach(sql => WhereClause(sql).get.createFilter(layer.featureSchema))
    val missing = fields.filterNot(layer.featureSchema.hasAttribute)
    if (missing.nonEmpty) throw new MissingFieldsException(missing)
    CalculatedVariable(this, layer, outFieldName, filter)
  }

  /** The fields of the layer the variable reads. */
  protected def fields: Seq[String] = Nil
}

/**
 * The distance from the bin's center to the nearest feature within `searchDistance`, in the unit
 * of `searchDistance` (null when none is that near).
 */
class DistanceToNearest(val searchDistance: Distance) extends VariableKind {
  override def toString: String = s"DistanceToNearest($searchDistance)"
}

/** The value of `attributeField` of the nearest feature within `searchDistance` (null when none is that near). */
class AttributeOfNearest(val attributeField: String, val searchDistance: Distance) extends VariableKind {
  override protected def fields: Seq[String] = Seq(attributeField)
  override def toString: String = s"AttributeOfNearest($attributeField, $searchDistance)"
}

/**
 * `statistic` of `statisticField` over the features within `searchDistance` of the bin's center
 * (intersecting the bin when None); without a field, the statistic must be a count of features.
 */
class AttributeSummaryOfRelated(val statistic: Statistic, val statisticField: Option[String],
                                val searchDistance: Option[Distance]) extends VariableKind {
  require(statisticField.isDefined || statistic == Statistic.Count || statistic == Statistic.RecordCount,
    s"The statistic $statistic needs a field")

  override protected def fields: Seq[String] = statisticField.toSeq

  /** The statistic as accumulated: a count of features when there is no field. */
  private[mvgrid] def summary: SummaryStatistic = statisticField match {
    case Some(field) => statistic.on(field)
    case None => Statistic.RecordCount.on(null)
  }

  private[mvgrid] def isCount: Boolean = summary.statistic == Statistic.Count || summary.statistic == Statistic.RecordCount

  override def toString: String = s"AttributeSummaryOfRelated($statistic, ${statisticField.orNull}, ${searchDistance.orNull})"
}

/**
 * A grid of `gridType` bins of `binSize`, aligned to `origin` in `sref` (sizes measured geodesically
 * when `geodesic`), over `extent` or else the extent of the variables' layers, with `variables`.
 */
class MultiVariableGridDefinition(val gridType: GridType,
                                  val origin: Point2D,
                                  val binSize: Distance,
                                  val sref: SpatialReference,
                                  val geodesic: Boolean,
                                  val extent: Option[Envelope] = None,
                                  val variables: Seq[CalculatedVariable])

/**
 * Builds the bins of a grid definition with the value of each variable, computed from the bin's
 * centre (planar distances in the grid's spatial reference).
 */
class MultiVariableGridGenerator(val definition: MultiVariableGridDefinition) {
  import MultiVariableGridGenerator._

  /** One polygon per bin over the extent, with one attribute per variable. */
  def buildFeatures(): FeatureSchemaRDD = {
    val d = definition
    if (d.geodesic) throw new UnsupportedOperationException("Geodesic multi-variable grids are not supported")
    if (d.variables.isEmpty) throw new IllegalArgumentException("A multi-variable grid needs at least one variable")
    val sref = d.sref
    val size = d.binSize.convertTo(Some(sref))
    if (!(size > 0)) throw new IllegalArgumentException(s"Invalid bin size ${d.binSize}")
    val cells = new Cells(d.gridType match {
      case GridType.Square => GridMesh(size)
      case GridType.Hex => HexMesh.withHeight(size)
    }, d.origin.x, d.origin.y)
    val ga = d.variables.head.layer.gaContext
    val sc = ga.sparkContext
    val layers = d.variables.map(_.layer).distinct.map(l => l -> l.project(sref)).toMap

    val extent = d.extent.map { e =>
      val env = new Envelope2D()
      e.queryEnvelope2D(env)
      env
    }.getOrElse(layers.values.map(envelopeOf).foldLeft(new Envelope2D()) { (a, b) => a.merge(b); a })

    // Per variable, (bin, value) of the bins that have one.
    val values: Seq[RDD[((Long, Long), (Int, Any))]] = d.variables.zipWithIndex.map { case (v, i) =>
      val features = v.accepted(layers(v.layer))
      val schema = features.featureSchema
      v.kind match {
        case k: DistanceToNearest =>
          val r = k.searchDistance.convertTo(Some(sref))
          val perUnit = k.searchDistance.unit.fold(1.0)(u => Distance(1.0, Some(u)).convertTo(Some(sref)))
          nearest(features, cells, r, _ => null).mapValues[(Int, Any)](n => (i, n._1 / perUnit))
        case k: AttributeOfNearest =>
          val index = schema.attributeIndex(k.attributeField)
          nearest(features, cells, k.searchDistance.convertTo(Some(sref)), f => f(index)).mapValues[(Int, Any)](n => (i, n._2))
        case k: AttributeSummaryOfRelated =>
          val summary = k.summary
          val related = k.searchDistance match {
            case Some(distance) =>
              val r = distance.convertTo(Some(sref))
              features.flatMap(f => cells.near(f.geometry, r).map(c => (c._1, f)))
            case None => features.flatMap(f => cells.intersecting(f.geometry).map(c => (c, f)))
          }
          related.aggregateByKey(summary.createAccumulator(schema))((acc, f) => acc.add(f), (a, b) => a.merge(b))
            .mapValues[(Int, Any)](acc => (i, resultOf(acc)))
      }
    }

    val attributes = d.variables.map { v =>
      val dataType = v.kind match {
        case _: DistanceToNearest => AttributeDataType.Float64
        case k: AttributeOfNearest => v.layer.featureSchema.attributes(v.layer.featureSchema.attributeIndex(k.attributeField)).dataType
        case k: AttributeSummaryOfRelated => if (k.isCount) AttributeDataType.Int64 else AttributeDataType.Float64
      }
      Attribute(v.outFieldName, dataType)
    }
    val empty: Array[Any] = d.variables.map(_.kind match {
      case k: AttributeSummaryOfRelated if k.isCount => 0L
      case _ => null
    }).toArray

    val overlapping = cells.overlapping(extent)
    val bins = sc.parallelize(overlapping, math.max(1, math.min(overlapping.size, sc.defaultParallelism)))
    // A point on the extent's edge may fall in a bin that only touches the extent: that bin is kept.
    val holding = d.variables.indices.filter(i => d.variables(i).kind match {
      case k: AttributeSummaryOfRelated => k.searchDistance.isEmpty
      case _ => false
    }).toSet
    val features = bins.map(b => (b, ())).cogroup(sc.union(values)).flatMap { case (bin, (inGrid, found)) =>
      if (inGrid.isEmpty && !found.exists(v => holding(v._1))) None
      else {
        val row = empty.clone()
        found.foreach { case (i, value) => row(i) = value }
        Some(new Feature(row, cells.polygon(bin), null))
      }
    }
    FeatureRDD(ga, features, FeatureSchema(attributes, Some(GeometryInfo(GeometryType.Polygon, Some(sref))), None))
  }
}

object MultiVariableGridGenerator {
  def apply(definition: MultiVariableGridDefinition): MultiVariableGridGenerator = new MultiVariableGridGenerator(definition)

  /** The bins of `mesh` shifted to the origin (ox, oy): which ones cover an area, their centres and polygons. */
  private class Cells(mesh: UniformMesh, ox: Double, oy: Double) extends Serializable {

    /** The bins that may overlap `env` (their bounding box meets it). */
    def covering(env: Envelope2D): Iterator[(Long, Long)] =
      if (env.isEmpty) Iterator.empty
      else mesh.cellsCovering(new Envelope2D(env.xmin - ox, env.ymin - oy, env.xmax - ox, env.ymax - oy)).iterator

    /** The bins whose inside meets `env` (a flat or point-like `env` is widened by a hair). */
    def overlapping(env: Envelope2D): Seq[(Long, Long)] = if (env.isEmpty) Nil else {
      val area = new Envelope2D(env.xmin, env.ymin, env.xmax, env.ymax)
      val hair = 1e-9 * math.max(1.0, math.max(math.abs(env.xmax), math.abs(env.ymax)))
      area.inflate(if (area.getWidth > 0) 0 else hair, if (area.getHeight > 0) 0 else hair)
      val geometry = new com.esri.core.geometry.Envelope(area)
      covering(area).filter { c =>
        val bin = polygon(c)
        OperatorIntersects.local().execute(bin, geometry, null, null) && !OperatorTouches.local().execute(bin, geometry, null, null)
      }.toList
    }

    def center(cell: (Long, Long)): Point = {
      val c = mesh.cellCenter(cell)
      new Point(c.x + ox, c.y + oy)
    }

    def polygon(cell: (Long, Long)): Polygon = {
      val p = mesh.cellPolygon(cell)
      if (ox != 0 || oy != 0) {
        val shift = new Transformation2D()
        shift.setShift(ox, oy)
        p.applyTransformation(shift)
      }
      p
    }

    /** The bins whose centre lies within `r` of `g`, with that distance. */
    def near(g: Geometry, r: Double): Iterator[((Long, Long), Double)] = if (Geometry.isNullOrEmpty(g)) Iterator.empty else {
      val env = new Envelope2D()
      g.queryEnvelope2D(env)
      env.inflate(r, r)
      covering(env).map(c => (c, OperatorDistance.local().execute(center(c), g, null))).filter(_._2 <= r)
    }

    /**
     * The bins that `g` lies in: the one bin of each point, or the bins whose polygon shares more than
     * a boundary with a line or polygon.
     */
    def intersecting(g: Geometry): Iterator[(Long, Long)] = g match {
      case _ if Geometry.isNullOrEmpty(g) => Iterator.empty
      case p: Point => Iterator(mesh.cellAt(p.getX - ox, p.getY - oy))
      case m: MultiPoint => (0 until m.getPointCount).map(i => m.getPoint(i)).map(p => mesh.cellAt(p.getX - ox, p.getY - oy)).distinct.iterator
      case _ =>
        val env = new Envelope2D()
        g.queryEnvelope2D(env)
        covering(env).filter { c =>
          val bin = polygon(c)
          OperatorIntersects.local().execute(bin, g, null, null) && !OperatorTouches.local().execute(bin, g, null, null)
        }
    }
  }

  /** Per bin, the distance from its centre to the nearest feature within `r` and `value` of that feature. */
  private def nearest(features: RDD[Feature], cells: Cells, r: Double, value: Feature => Any): RDD[((Long, Long), (Double, Any))] =
    features.flatMap(f => cells.near(f.geometry, r).map { case (c, distance) => (c, (distance, value(f))) })
      .reduceByKey((a, b) => if (b._1 < a._1) b else a)

  /** The envelope of the layer's geometries. */
  private def envelopeOf(layer: RDD[Feature]): Envelope2D = layer.map { f =>
    val env = new Envelope2D()
    if (!Geometry.isNullOrEmpty(f.geometry)) f.geometry.queryEnvelope2D(env)
    env
  }.fold(new Envelope2D()) { (a, b) => a.merge(b); a }

  /** An accumulator's result, NaN as null. */
  private def resultOf(acc: SummaryStatisticAccumulator): Any = acc.getResult match {
    case d: Double if d.isNaN => null
    case other => other
  }
}
