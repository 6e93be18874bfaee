// Stand-in for the analytics engine's overlay operators (com.esri.arcgis.st.spark.overlay).
package com.esri.arcgis.st.spark.overlay

import com.esri.arcgis.st.spark.FeatureSchemaRDD
import com.esri.arcgis.st.{Feature, FeatureSchema, MissingFieldsException}
import com.esri.core.{geometry => core}
import org.apache.spark.rdd.RDD

import scala.collection.JavaConverters._

/**
 * An overlay of input features with overlay features of the same geometry type. Overlay features
 * in another spatial reference are projected to the input's. Pairs are found on Spark by a grid
 * over the overlay features' extent; features without geometry take no part.
 */
abstract class OverlayOperator(val inputSchema: FeatureSchema, val overlaySchema: FeatureSchema) extends Serializable {

  def execute(input: FeatureSchemaRDD, overlay: FeatureSchemaRDD): FeatureSchemaRDD

  protected def sref: core.SpatialReference = inputSchema.sref.orNull

  /**
   * Each input feature with geometry, and the overlay features whose geometry intersects it, in
   * overlay order.
   */
  protected def candidates(input: FeatureSchemaRDD, overlay: FeatureSchemaRDD): RDD[(Feature, Seq[Feature])] = {
    val sr = sref
    val overlayInInputSref = (inputSchema.sref, overlaySchema.sref) match {
      case (Some(to), Some(_)) => FeatureSchemaRDD.projectFeatures(overlay, overlaySchema, to)
      case _ => overlay
    }
    val inputs = input.filter(hasGeometry).zipWithUniqueId().map(_.swap)
    val overlays = overlayInInputSref.filter(hasGeometry).zipWithIndex().map(_.swap)
    val grid = OverlayGrid(overlays.values)
    val pairs = grid match {
      case None => inputs.sparkContext.emptyRDD[(Long, (Long, Feature))]
      case Some(g) =>
        inputs.flatMap { case (id, f) => g.cells(f.geometry).map(cell => (cell, (id, f))) }
          .cogroup(overlays.flatMap { case (id, f) => g.cells(f.geometry).map(cell => (cell, (id, f))) })
          .flatMap { case (cell, (ins, ovs)) =>
            for {
              (inId, in) <- ins.iterator
              (ovId, ov) <- ovs.iterator
              if g.firstCommonCell(in.geometry, ov.geometry).contains(cell) &&
                core.OperatorIntersects.local().execute(in.geometry, ov.geometry, sr, null)
            } yield (inId, (ovId, ov))
          }
    }
    inputs.cogroup(pairs).flatMap { case (_, (ins, ovs)) =>
      ins.headOption.map(in => (in, ovs.toSeq.sortBy(_._1).map(_._2)))
    }
  }

  private def hasGeometry(f: Feature): Boolean = (f.geometry ne null) && !f.geometry.isEmpty
}

/**
 * The intersections of each input feature with each overlay feature, with the attributes of both
 * (overlay names made unique, e.g. `name_1`); `outputFields` keeps only the fields named (all
 * when empty). The pieces have the input's dimension, and its time. With `includeOverlaps`, every
 * pair gives a piece; without it, an area of an input feature that several overlay features cover
 * goes only to the first of them, so that an input feature's pieces do not overlap.
 * `outputLowerDimension` (lower-dimension touches as pieces) is not supported: it must be false.
 */
class OperatorIntersect(inputSchema: FeatureSchema,
                        overlaySchema: FeatureSchema,
                        val outputFields: Seq[String],
                        val outputLowerDimension: Boolean,
                        val includeOverlaps: Boolean) extends OverlayOperator(inputSchema, overlaySchema) {

  if (outputLowerDimension) throw new UnsupportedOperationException("Lower dimension output of an intersect is not supported")

  private val joinedAttributes = overlaySchema.attributes.foldLeft(inputSchema.attributes) { (attributes, a) =>
    attributes :+ a.copy(name = FeatureSchema(attributes, None, None).findUniqueName(a.name))
  }

  private val keptIndexes: Option[Array[Int]] =
    if (outputFields.isEmpty) None
    else {
      val joined = FeatureSchema(joinedAttributes, None, None)
      val indexes = outputFields.map(joined.attributeIndex)
      val missing = outputFields.zip(indexes).collect { case (name, -1) => name }
      if (missing.nonEmpty) throw new MissingFieldsException(missing)
      Some(indexes.toArray)
    }

  val outputSchema: FeatureSchema =
    inputSchema.copy(attributes = keptIndexes.map(_.toSeq.map(joinedAttributes)).getOrElse(joinedAttributes))

  override def execute(input: FeatureSchemaRDD, overlay: FeatureSchemaRDD): FeatureSchemaRDD = {
    val (sr, overlaps, kept) = (sref, includeOverlaps, keptIndexes)
    val pieces = candidates(input, overlay).flatMap { case (in, ovs) =>
      var taken: core.Geometry = null
      ovs.iterator.flatMap { ov =>
        val whole = core.OperatorIntersection.local().execute(in.geometry, ov.geometry, sr, null)
        val piece =
          if (overlaps || (taken eq null) || whole.isEmpty) whole
          else core.OperatorDifference.local().execute(whole, taken, sr, null)
        if (!overlaps && !whole.isEmpty)
          taken = if (taken eq null) whole else core.OperatorUnion.local().execute(taken, whole, sr, null)
        if (piece.isEmpty) None
        else {
          val attributes = in.attributes ++ ov.attributes
          Some(in.copyFeature(attributes = kept.map(_.map(attributes(_))).getOrElse(attributes), geometry = piece))
        }
      }.toVector
    }
    FeatureSchemaRDD(pieces, outputSchema)
  }
}

/**
 * Each input feature minus the overlay features it overlaps, with the input attributes; features
 * left with nothing are dropped.
 */
class OperatorErase(inputSchema: FeatureSchema, overlaySchema: FeatureSchema)
  extends OverlayOperator(inputSchema, overlaySchema) {

  override def execute(input: FeatureSchemaRDD, overlay: FeatureSchemaRDD): FeatureSchemaRDD = {
    val sr = sref
    val rest = candidates(input, overlay).flatMap { case (in, ovs) =>
      if (ovs.isEmpty) Some(in)
      else {
        val union = core.OperatorUnion.local().execute(
          new core.SimpleGeometryCursor(ovs.map(_.geometry).asJava), sr, null).next()
        val left = core.OperatorDifference.local().execute(in.geometry, union, sr, null)
        if (left.isEmpty) None else Some(in.withGeometry(left))
      }
    }
    FeatureSchemaRDD(rest, inputSchema)
  }
}

/**
 * A grid of square cells over the extent of some features, sized to their envelopes, that finds
 * the cells a geometry's envelope covers; a pair of geometries is handled once, in the first cell
 * their envelopes share.
 */
private[overlay] class OverlayGrid(extent: core.Envelope2D, cellSize: Double) extends Serializable {

  private val (columns, rows) = (
    math.floor(extent.getWidth / cellSize).toInt + 1, math.floor(extent.getHeight / cellSize).toInt + 1)

  private def column(x: Double): Int = math.max(0, math.min(columns - 1, math.floor((x - extent.xmin) / cellSize).toInt))

  private def row(y: Double): Int = math.max(0, math.min(rows - 1, math.floor((y - extent.ymin) / cellSize).toInt))

  private def envelope(g: core.Geometry): core.Envelope2D = {
    val env = new core.Envelope2D()
    g.queryEnvelope2D(env)
    env
  }

  /** The cells (as column * rows + row) that the geometry's envelope covers, within the grid. */
  def cells(g: core.Geometry): Seq[Long] = {
    val env = envelope(g)
    if (!env.isIntersecting(extent)) Nil
    else for (c <- column(env.xmin) to column(env.xmax); r <- row(env.ymin) to row(env.ymax)) yield c.toLong * rows + r
  }

  /** The cell of the lower-left corner of the shared part of two envelopes. */
  def firstCommonCell(a: core.Geometry, b: core.Geometry): Option[Long] = {
    val (ea, eb) = (envelope(a), envelope(b))
    if (!ea.isIntersecting(eb)) None
    else Some(column(math.max(ea.xmin, eb.xmin)).toLong * rows + row(math.max(ea.ymin, eb.ymin)))
  }
}

private[overlay] object OverlayGrid {

  /** At most this many cells a side. */
  private val MaxCellsPerSide = 128

  /** A grid over the features' extent, or None when there are none. */
  def apply(features: RDD[Feature]): Option[OverlayGrid] = {
    val (extent, count, sides) = features.map { f =>
      val env = new core.Envelope2D()
      f.geometry.queryEnvelope2D(env)
      (env, 1L, math.max(env.getWidth, env.getHeight))
    }.fold((new core.Envelope2D(), 0L, 0.0)) { case ((e1, n1, s1), (e2, n2, s2)) =>
      val env = new core.Envelope2D()
      env.setCoords(e1)
      env.merge(e2)
      (env, n1 + n2, s1 + s2)
    }
    if (count == 0) None
    else {
      val size = math.max(extent.getWidth, extent.getHeight)
      val cellSize = Seq(sides / count, size / MaxCellsPerSide, 1e-9).max
      Some(new OverlayGrid(extent, cellSize))
    }
  }
}
