// Stand-in for the analytics engine's feature RDD (com.esri.arcgis.gae.rdd.FeatureRDD) over Spark.
package com.esri.arcgis.gae.rdd

import com.esri.arcgis.gae.GAContext
import com.esri.arcgis.st.geometry.{Envelope, Geometry, SpatialReference}
import com.esri.arcgis.st.spark.FeatureSchemaRDD
import com.esri.arcgis.st.stats.SummaryStatistic
import com.esri.arcgis.st.time.Interval
import com.esri.arcgis.st.{Feature, FeatureSchema, MissingFieldsException}
import com.esri.core.geometry.{Envelope2D, OperatorClip, OperatorIntersects}
import org.apache.spark.rdd.RDD
import org.apache.spark.{Dependency, OneToOneDependency}

/** Features on Spark with their schema and metadata, and the engine's plain transformations. */
abstract class FeatureRDD(@transient val gaContext: GAContext, parents: Seq[Dependency[_]])
  extends RDD[Feature](gaContext.sparkContext, parents) with FeatureSchemaRDD {

  def this(gaContext: GAContext, oneParent: RDD[_]) = this(gaContext, List(new OneToOneDependency(oneParent)))

  def metadata: FeatureMetadata

  lazy val featureSchema: FeatureSchema = FeatureMetadata.toFeatureSchema(metadata)

  /** The exact count when known without a job. */
  def fastCount: Option[Long] = None

  /** An estimate of the count when known without a job. */
  def estimateCount: Option[Long] = fastCount

  def boundedCountEstimate: FeatureRDD.Bound[Long] = FeatureRDD.Bound(fastCount.orElse(estimateCount))

  /** No spatial extent is known without reading the features. */
  def boundedSpatialExtent: FeatureRDD.Bound[Envelope] = FeatureRDD.Bound(None)

  /** No temporal extent is known without reading the features. */
  def boundedTemporalExtent: FeatureRDD.Bound[Interval] = FeatureRDD.Bound(None)

  /** `rdd` (derived from these features) with this RDD's metadata. */
  def applyMetadata(rdd: RDD[Feature]): FeatureRDD = FeatureRDD(gaContext, rdd, metadata)

  /** Only the named attributes, in the given order. */
  def select(fields: String*): FeatureRDD = select(fields.toSeq)(DummyImplicit.dummyImplicit)

  def select(fields: Seq[String])(implicit d: DummyImplicit): FeatureRDD = {
    val schema = featureSchema
    val indexes = fields.map(schema.attributeIndex).toArray
    val missing = fields.zip(indexes).collect { case (name, -1) => name }
    if (missing.nonEmpty) throw new MissingFieldsException(missing)
    val selected = schema.copy(attributes = indexes.toSeq.map(schema.attributes(_)))
    new WrappedFeatureRDD(gaContext, map(f => f.copyFeature(attributes = indexes.map(f.attributes(_)))), selected, fastCount)
  }

  override def project(sref: SpatialReference): FeatureRDD =
    new WrappedFeatureRDD(gaContext, FeatureSchemaRDD.projectFeatures(this, featureSchema, sref),
      FeatureSchemaRDD.projectedSchema(featureSchema, sref), fastCount)

  /** The features projected to `sref`, when both have a spatial reference and they differ. */
  def projectedTo(sref: Option[SpatialReference]): FeatureRDD = (sref, featureSchema.sref) match {
    case (Some(to), Some(from)) if to != from => project(to)
    case _ => this
  }

  /** Geometries cut to the envelope; features wholly outside it are dropped, those without geometry kept. */
  def clip(envelope: Envelope): FeatureRDD = {
    val env2D = new Envelope2D()
    envelope.queryEnvelope2D(env2D)
    val sref = featureSchema.sref.orNull
    val clipped = flatMap { f =>
      if (Geometry.isNullOrEmpty(f.geometry)) Some(f)
      else {
        val g = OperatorClip.local().execute(f.geometry, env2D, sref, null)
        if (Geometry.isNullOrEmpty(g)) None else Some(f.withGeometry(g))
      }
    }
    new WrappedFeatureRDD(gaContext, clipped, featureSchema, None)
  }

  /** The features whose geometry intersects `geometry`. */
  def intersects(geometry: Geometry): FeatureRDD = {
    val sref = featureSchema.sref.orNull
    val filtered = filter { f =>
      !Geometry.isNullOrEmpty(f.geometry) && OperatorIntersects.local().execute(f.geometry, geometry, sref, null)
    }
    new WrappedFeatureRDD(gaContext, filtered, featureSchema, None)
  }

  /** The features without time. */
  def dropTime(): FeatureRDD =
    new WrappedFeatureRDD(gaContext, map(_.copyFeature(time = null)), featureSchema.copy(time = None), fastCount)

  /**
   * The geometries of the features with the same `fields` values unioned, with `statistics` of the
   * features in each; with `overlappingOnly`, one feature per connected part of each union.
   */
  def dissolve(fields: Seq[String], statistics: Seq[SummaryStatistic], overlappingOnly: Boolean): FeatureRDD =
    Dissolve(this, fields, statistics, overlappingOnly)
}

/** FeatureRDD factories. */
object FeatureRDD {

  /** A known upper bound of some measure of the features, if any. */
  case class Bound[T](upperBound: Option[T])

  def apply(rdd: RDD[Feature], schema: FeatureSchema): FeatureRDD =
    new WrappedFeatureRDD(contextOf(rdd), rdd, schema, None)

  def apply(ga: GAContext, rdd: RDD[Feature], schema: FeatureSchema): FeatureRDD =
    new WrappedFeatureRDD(ga, rdd, schema, None)

  def apply(ga: GAContext, rdd: RDD[Feature], metadata: FeatureMetadata): FeatureRDD =
    new WrappedFeatureRDD(ga, rdd, FeatureMetadata.toFeatureSchema(metadata), None)

  def apply(rdd: RDD[Feature], metadata: FeatureMetadata): FeatureRDD = apply(contextOf(rdd), rdd, metadata)

  def apply(ga: GAContext, features: FeatureSchemaRDD): FeatureRDD = features match {
    case f: FeatureRDD => f
    case _ => new WrappedFeatureRDD(ga, features, features.featureSchema, None)
  }

  /** `features` as a FeatureRDD; it must be a FeatureSchemaRDD (callers may hold it as any RDD). */
  def fromFeatureSchemaRDD(features: RDD[_]): FeatureRDD = features match {
    case f: FeatureSchemaRDD => apply(contextOf(f), f)
    case other => throw new IllegalArgumentException(s"Not a FeatureSchemaRDD: $other")
  }

  private def contextOf(rdd: RDD[_]): GAContext = rdd match {
    case f: FeatureRDD if f.gaContext ne null => f.gaContext
    case _ => GAContext.fromSparkContext(rdd.sparkContext)
  }
}
