// Stand-in for the analytics engine's schema-carrying feature RDD (com.esri.arcgis.st.spark.FeatureSchemaRDD).
package com.esri.arcgis.st.spark

import com.esri.arcgis.st.geometry.{Projection, SpatialReference}
import com.esri.arcgis.st.{Feature, FeatureSchema}
import org.apache.spark.rdd.RDD
import org.apache.spark.{Partition, Partitioner, TaskContext}

/** An RDD of features that knows their schema. */
trait FeatureSchemaRDD extends RDD[Feature] {

  def featureSchema: FeatureSchema

  /** The features with their geometries projected to `sref`. */
  def project(sref: SpatialReference): FeatureSchemaRDD =
    FeatureSchemaRDD(FeatureSchemaRDD.projectFeatures(this, featureSchema, sref), FeatureSchemaRDD.projectedSchema(featureSchema, sref))
}

/** Builds a FeatureSchemaRDD over an RDD of features. */
object FeatureSchemaRDD {

  def apply(rdd: RDD[Feature], schema: FeatureSchema): FeatureSchemaRDD = new SchemaOverlayRDD(rdd, schema)

  /** The schema once its geometry is in `sref`. */
  private[arcgis] def projectedSchema(schema: FeatureSchema, sref: SpatialReference): FeatureSchema =
    schema.copy(geometry = schema.geometry.map(_.copy(spatialReference = Option(sref))))

  /** Each feature's geometry projected from the schema's spatial reference to `sref`. */
  private[arcgis] def projectFeatures(rdd: RDD[Feature], schema: FeatureSchema, sref: SpatialReference): RDD[Feature] =
    schema.sref match {
      case Some(from) if schema.geometry.isDefined && from != sref =>
        rdd.map(f => if (f.geometry eq null) f else f.withGeometry(Projection.project(f.geometry, from, sref)))
      case Some(_) => rdd
      case None if schema.geometry.isEmpty => rdd
      case None => throw new IllegalArgumentException("The features have no spatial reference to project from")
    }

  /** The parent's features as they are, with a schema. */
  private class SchemaOverlayRDD(prev: RDD[Feature], val featureSchema: FeatureSchema)
    extends RDD[Feature](prev) with FeatureSchemaRDD {

    @transient override val partitioner: Option[Partitioner] = prev.partitioner

    override protected def getPartitions: Array[Partition] = firstParent[Feature].partitions

    override def compute(split: Partition, context: TaskContext): Iterator[Feature] =
      firstParent[Feature].iterator(split, context)
  }
}
