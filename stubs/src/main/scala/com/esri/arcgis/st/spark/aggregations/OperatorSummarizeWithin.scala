// Stand-in for the analytics engine's summarize-within operators (com.esri.arcgis.st.spark.aggregations).
package com.esri.arcgis.st.spark.aggregations

import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.st.bins.BinType
import com.esri.arcgis.st.bins.mesh.{GridMesh, HexMesh}
import com.esri.arcgis.st.geometry.{Distance, Geometry, GeometryType, Projection, SpatialReference, SpatialReferences}
import com.esri.arcgis.st.stats.{Statistic, StatisticsSummarizer, SummaryStatistic, SummaryStatisticAccumulator}
import com.esri.arcgis.st.time.TimeCycle
import com.esri.arcgis.st.{Attribute, AttributeDataType, Feature, FeatureSchema, GeometryInfo, NumericDataType}
import com.esri.core.geometry.{Envelope2D, OperatorIntersection, OperatorIntersects, Point}
import org.apache.spark.rdd.RDD

import scala.collection.mutable
import scala.reflect.ClassTag

/**
 * Summarizes the features within each summary polygon or bin: count, `standardStatistics` of the
 * features that intersect it, `weightedStatistics` of their numeric values times the share of their
 * length or area inside, the total shape inside in `shapeUnit` when `sumShape`, and with
 * `groupByField` a group-by table as a second output (rows by `JOIN_ID`), with the minority and
 * majority group and each group's percent of the shape (of the count for points) if asked.
 * Lines and polygons count where their part inside has a length or area; points where they
 * intersect. A geographic spatial reference is measured in World Cylindrical Equal Area.
 */
abstract class OperatorSummarizeWithin(val standardStatistics: Seq[SummaryStatistic],
                                       val weightedStatistics: Seq[SummaryStatistic],
                                       val timeStep: Option[TimeCycle],
                                       val sumShape: Boolean,
                                       val shapeUnit: Option[Int],
                                       val groupByField: Option[String],
                                       val minorityMajority: Boolean,
                                       val percentShape: Boolean) extends Serializable {

  /** Key of the summarized polygons or bins. */
  val SummarizedOutput: OperatorSummarizeWithin.OutputKey = OperatorSummarizeWithin.OutputKey("summarized")

  /** Key of the group-by table. */
  val GroupByOutput: OperatorSummarizeWithin.OutputKey = OperatorSummarizeWithin.OutputKey("groupBy")

  def execute(inputs: FeatureRDD*): OperatorSummarizeWithin.Outputs

  /**
   * The summaries of `targets` (by key, with their attributes in `targetSchema`) from `pairs` of a
   * target key, its geometry and a feature of `summarizedSchema` that may lie within it; targets
   * with nothing within are kept if `keepEmpty`.
   */
  protected def summarize[K: ClassTag](targets: RDD[(K, Feature)], targetSchema: FeatureSchema,
                                       pairs: RDD[(K, (Geometry, Feature))], summarizedSchema: FeatureSchema,
                                       gaContext: com.esri.arcgis.gae.GAContext, keepEmpty: Boolean): OperatorSummarizeWithin.Outputs = {
    import OperatorSummarizeWithin._
    if (timeStep.isDefined) throw new UnsupportedOperationException("Time steps in summarize within are not supported")
    val dimension = summarizedSchema.geometryType.map {
      case GeometryType.Polygon | GeometryType.Envelope => 2
      case GeometryType.Polyline => 1
      case _ => 0
    }.getOrElse(0)
    val groupIndex = groupByField.map(summarizedSchema.attributeIndex)
    val groupAttribute = groupIndex.map(summarizedSchema.attributes(_).copy(tags = Set.empty))
    val idAttribute = groupByField.map(_ => Attribute(JoinIdField, AttributeDataType.Int64))
    val standard = new StatisticsSummarizer(summarizedSchema, standardStatistics,
      targetSchema.attributeNames ++ idAttribute.map(_.name))
    val weighted = new StatisticsSummarizer(summarizedSchema,
      weightedStatistics.filter(_.statistic != Statistic.RecordCount) // the count is the standard one
        .map(s => s.copy(outputName = Some(s.outputFieldName + "_weighted"), weighted = true)),
      targetSchema.attributeNames ++ idAttribute.map(_.name) ++ standard.attributes.map(_.name))
    val unit = shapeUnit.getOrElse(if (dimension == 2) 109414 else 9036)
    val shapeAttribute = if (sumShape && dimension > 0)
      Some(Attribute(s"sum_${if (dimension == 2) "Area" else "Length"}_${unitString(Some(unit), null, GeometryType.Unknown)}",
        AttributeDataType.Float64))
    else None
    val sref = summarizedSchema.sref
    val measurable: Geometry => Geometry = sref match {
      case Some(sr) if SpatialReferences.isGCS(sr) =>
        val equalArea = SpatialReference(54034)
        g => Projection.project(g, sr, equalArea)
      case _ => g => g
    }
    // metres (or square metres) per shape unit, measured in the data's (or the equal-area) units
    val toShapeUnit = shapeAttribute.map { _ =>
      val metersPerUnit = sref.filterNot(SpatialReferences.isGCS).map(SpatialReferences.metersPerUnit).getOrElse(1.0)
      math.pow(metersPerUnit, dimension) / unitFactors.getOrElse(unit, throw new IllegalArgumentException(s"Unknown shape unit $unit"))
    }.getOrElse(1.0)
    val numeric = summarizedSchema.attributes.map(_.dataType.isInstanceOf[NumericDataType]).toArray

    val portions = pairs.flatMap { case (key, (targetGeometry, f)) =>
      if (Geometry.isNullOrEmpty(f.geometry) || Geometry.isNullOrEmpty(targetGeometry)) None
      else if (f.geometry.getDimension == 0) {
        if (OperatorIntersects.local().execute(targetGeometry, f.geometry, null, null)) Some((key, Portion(f, 1.0, 0.0))) else None
      } else {
        val whole = measurable(f.geometry)
        val inside = OperatorIntersection.local().execute(whole, measurable(targetGeometry), null, null)
        def size(g: Geometry) = if (g.getDimension == 2) g.calculateArea2D() else g.calculateLength2D()
        val (part, all) = (size(inside), size(whole))
        if (part <= 0) None else Some((key, Portion(f, if (all > 0) part / all else 1.0, part)))
      }
    }

    def newSummary() = new Summary(standard.zero(), weighted.zero(), 0.0, 0L, mutable.HashMap.empty)
    def add(s: Summary, p: Portion): Summary = {
      standard.add(s.standard, p.feature)
      weighted.add(s.weighted, p.feature.copyFeature(attributes = p.feature.attributes.zipWithIndex.map {
        case (v: java.lang.Number, i) if numeric(i) => v.doubleValue * p.share
        case (v, _) => v
      }))
      s.shape += p.shape
      s.count += 1
      groupIndex.foreach { gi =>
        val group = s.groups.getOrElseUpdate(p.feature(gi), new Summary(standard.zero(), Array.empty, 0.0, 0L, mutable.HashMap.empty))
        standard.add(group.standard, p.feature)
        group.shape += p.shape
        group.count += 1
      }
      s
    }
    def merge(a: Summary, b: Summary): Summary = {
      standard.merge(a.standard, b.standard)
      weighted.merge(a.weighted, b.weighted)
      a.shape += b.shape
      a.count += b.count
      b.groups.foreach { case (v, g) =>
        a.groups.get(v) match {
          case Some(mine) =>
            standard.merge(mine.standard, g.standard)
            mine.shape += g.shape
            mine.count += g.count
          case None => a.groups(v) = g
        }
      }
      a
    }
    val summaries = portions.combineByKey((p: Portion) => add(newSummary(), p), add, merge)
    val rows = (if (keepEmpty) targets.leftOuterJoin(summaries).values.map { case (t, s) => (t, s.getOrElse(newSummary())) }
      else targets.join(summaries).values).zipWithUniqueId().cache()

    // groups ordered by their measure (the shape, or the count for points), then by value
    def measure(g: Summary): Double = if (dimension > 0) g.shape else g.count.toDouble
    val summarized = rows.map { case ((t, s), id) =>
      val groups = s.groups.toSeq.sortBy { case (v, g) => (measure(g), String.valueOf(v)) }
      val extremes = if (groupAttribute.isDefined && minorityMajority)
        Array[Any](groups.lastOption.map(_._1).orNull, groups.headOption.map(_._1).orNull) else Array.empty[Any]
      Feature(t.attributes ++ idAttribute.map(_ => id: Any) ++ standard.values(s.standard) ++ weighted.values(s.weighted) ++
        shapeAttribute.map(_ => s.shape * toShapeUnit: Any) ++ extremes, t.geometry, t.time)
    }
    val majorityAttributes = if (minorityMajority) groupAttribute.toSeq.flatMap { a =>
      Seq(a.copy(name = s"MAJORITY_${a.name}"), a.copy(name = s"MINORITY_${a.name}"))
    } else Nil
    val summarizedSchemaOut = targetSchema.copy(attributes = targetSchema.attributes ++ idAttribute ++ standard.attributes ++
      weighted.attributes ++ shapeAttribute ++ majorityAttributes)
    val summarizedOutput = SummarizedOutput -> FeatureRDD(gaContext, summarized, summarizedSchemaOut)

    val groupOutput = groupAttribute.map { attribute =>
      val groupStandard = new StatisticsSummarizer(summarizedSchema, standardStatistics, Seq(JoinIdField, attribute.name))
      val percentAttribute = if (percentShape)
        Some(Attribute(if (dimension > 0) "PERCENT_SHAPE" else "PERCENT_COUNT", AttributeDataType.Float64)) else None
      val groupRows = rows.flatMap { case ((_, s), id) =>
        s.groups.toSeq.map { case (v, g) =>
          Feature(Array[Any](id, v) ++ groupStandard.values(g.standard) ++ shapeAttribute.map(_ => g.shape * toShapeUnit: Any) ++
            percentAttribute.map(_ => 100.0 * measure(g) / measure(s): Any), null, null)
        }
      }
      GroupByOutput -> FeatureRDD(gaContext, groupRows,
        FeatureSchema(Seq(Attribute(JoinIdField, AttributeDataType.Int64), attribute) ++ groupStandard.attributes ++
          shapeAttribute ++ percentAttribute, None, None))
    }
    new Outputs(Map(summarizedOutput) ++ groupOutput)
  }
}

object OperatorSummarizeWithin {

  /** Names one output of the operator. */
  case class OutputKey(name: String)

  /** The operator's outputs by key. */
  class Outputs(outputs: Map[OutputKey, FeatureRDD]) {
    def get(key: OutputKey): FeatureRDD =
      outputs.getOrElse(key, throw new NoSuchElementException(s"No output '${key.name}'"))
  }

  /** The field that ties a group-by row to its polygon or bin. */
  val JoinIdField = "JOIN_ID"

  /** A feature within a target: its share of length or area inside, and that part's size. */
  private[aggregations] case class Portion(feature: Feature, share: Double, shape: Double)

  /** Accumulated statistics, shape and count of a target (or of one of its groups). */
  private[aggregations] class Summary(val standard: Array[SummaryStatisticAccumulator],
                                      val weighted: Array[SummaryStatisticAccumulator],
                                      var shape: Double, var count: Long,
                                      val groups: mutable.HashMap[Any, Summary]) extends Serializable

  private val unitNames = Map(
    9001 -> "Meters", 9036 -> "Kilometers", 9003 -> "Feet", 9096 -> "Yards", 9035 -> "Miles",
    109404 -> "SquareMeters", 109414 -> "SquareKilometers", 109406 -> "SquareFeet", 109442 -> "SquareYards",
    109413 -> "SquareMiles", 109403 -> "Acres", 109401 -> "Hectares")

  /** Metres, or square metres, per unit. */
  private val unitFactors = Map(
    9001 -> 1.0, 9036 -> 1000.0, 9003 -> 1200.0 / 3937.0, 9096 -> 0.9144, 9035 -> 1609.344,
    109404 -> 1.0, 109414 -> 1.0e6, 109406 -> 0.09290304, 109442 -> 0.83612736,
    109413 -> 2589988.110336, 109403 -> 4046.8564224, 109401 -> 1.0e4)

  /**
   * The name of a linear or area unit code; without a unit, `defaultName`.
   */
  def unitString(unit: Option[Int], defaultName: String, geometryType: GeometryType): String = unit match {
    case Some(code) => unitNames.getOrElse(code, code.toString)
    case None => defaultName
  }
}

/**
 * Summarizes the summarized layer within each polygon of the target layer; `execute` takes the
 * target features, then the features to summarize (projected to the targets' spatial reference).
 * Every target polygon is kept, an empty one with a count of 0.
 */
class OperatorSummarizeWithinFeatures(val targetSchema: FeatureSchema,
                                      val summarizedSchema: FeatureSchema,
                                      standardStatistics: Seq[SummaryStatistic],
                                      weightedStatistics: Seq[SummaryStatistic],
                                      timeStep: Option[TimeCycle],
                                      sumShape: Boolean,
                                      shapeUnit: Option[Int],
                                      groupByField: Option[String],
                                      minorityMajority: Boolean,
                                      percentShape: Boolean)
  extends OperatorSummarizeWithin(standardStatistics, weightedStatistics, timeStep, sumShape, shapeUnit,
    groupByField, minorityMajority, percentShape) {

  override def execute(inputs: FeatureRDD*): OperatorSummarizeWithin.Outputs = {
    val Seq(polygons, input) = inputs
    val features = input.projectedTo(polygons.featureSchema.sref)
    val targets = polygons.zipWithUniqueId().map(_.swap)
    val pairs = targets.cartesian(features).collect {
      case ((id, t), f) if !Geometry.isNullOrEmpty(t.geometry) && !Geometry.isNullOrEmpty(f.geometry) &&
        OperatorIntersects.local().execute(t.geometry, f.geometry, null, null) => (id, (t.geometry, f))
    }
    summarize(targets, polygons.featureSchema, pairs, features.featureSchema, polygons.gaContext, keepEmpty = true)
  }
}

/**
 * Summarizes the features within square or hexagon bins of `binSize` (a hexagon's height), in the
 * spatial reference of `summarizedSchema`; `execute` takes the features to summarize. Only the bins
 * that hold some feature are written.
 */
class OperatorSummarizeWithinBins(val summarizedSchema: FeatureSchema,
                                  standardStatistics: Seq[SummaryStatistic],
                                  weightedStatistics: Seq[SummaryStatistic],
                                  val binType: BinType,
                                  val binSize: Distance,
                                  timeStep: Option[TimeCycle],
                                  sumShape: Boolean,
                                  shapeUnit: Option[Int],
                                  groupByField: Option[String],
                                  minorityMajority: Boolean,
                                  percentShape: Boolean)
  extends OperatorSummarizeWithin(standardStatistics, weightedStatistics, timeStep, sumShape, shapeUnit,
    groupByField, minorityMajority, percentShape) {

  override def execute(inputs: FeatureRDD*): OperatorSummarizeWithin.Outputs = {
    val input = inputs.head
    val sref = summarizedSchema.sref
    val features = input.projectedTo(sref)
    val size = binSize.convertTo(sref)
    val mesh = binType match {
      case BinType.Square => GridMesh(size)
      case BinType.Hexagon => HexMesh.withHeight(size)
    }
    // a point is in the cell that holds it; another geometry is paired with the cells around its envelope
    val pairs = features.flatMap { f =>
      val cells = f.geometry match {
        case g if Geometry.isNullOrEmpty(g) => Nil
        case p: Point => Seq(mesh.cellAt(p.getX, p.getY))
        case g =>
          val envelope = new Envelope2D()
          g.queryEnvelope2D(envelope)
          mesh.cellsCovering(envelope)
      }
      cells.map(cell => (cell, f))
    }
    val cellPairs = pairs.map { case (cell, f) => (cell, (mesh.cellPolygon(cell): Geometry, f)) }
    val bins = pairs.keys.distinct().map(cell => (cell, Feature(Array.empty, mesh.cellPolygon(cell), null)))
    val binSchema = FeatureSchema(Nil, Some(GeometryInfo(GeometryType.Polygon, sref)), None)
    summarize(bins, binSchema, cellPairs, features.featureSchema, input.gaContext, keepEmpty = false)
  }
}
