// Stand-in for the analytics engine's multi-variable grid (com.esri.arcgis.gae.op.mvgrid).
package com.esri.arcgis.gae.op.mvgrid

import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.st.geometry.{Distance, Envelope, Point2D, SpatialReference}
import com.esri.arcgis.st.spark.FeatureSchemaRDD
import com.esri.arcgis.st.stats.Statistic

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
}

/** What a grid variable computes; `mkVariable` binds it to a layer and an output field. */
sealed abstract class VariableKind extends Serializable {
  def mkVariable(layer: FeatureRDD, outFieldName: String, filter: Option[String]): CalculatedVariable =
    CalculatedVariable(this, layer, outFieldName, filter)
}

/** The distance from the bin's center to the nearest feature within `searchDistance`. */
class DistanceToNearest(val searchDistance: Distance) extends VariableKind {
  override def toString: String = s"DistanceToNearest($searchDistance)"
}

/** The value of `attributeField` of the nearest feature within `searchDistance`. */
class AttributeOfNearest(val attributeField: String, val searchDistance: Distance) extends VariableKind {
  override def toString: String = s"AttributeOfNearest($attributeField, $searchDistance)"
}

/**
  * `statistic` of `statisticField` over the features within `searchDistance` of the bin (within the
  * bin when None).
  */
class AttributeSummaryOfRelated(val statistic: Statistic, val statisticField: Option[String],
                                val searchDistance: Option[Distance]) extends VariableKind {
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

/** Builds the bins of a grid definition with the value of each variable. */
class MultiVariableGridGenerator(val definition: MultiVariableGridDefinition) {

  /** One polygon per bin with one attribute per variable. */
  def buildFeatures(): FeatureSchemaRDD =
    throw new UnsupportedOperationException("not done yet: MultiVariableGridGenerator")
}

object MultiVariableGridGenerator {
  def apply(definition: MultiVariableGridDefinition): MultiVariableGridGenerator = new MultiVariableGridGenerator(definition)
}
