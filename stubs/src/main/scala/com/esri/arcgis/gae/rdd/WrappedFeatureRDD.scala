// Stand-in for the analytics engine's wrapping feature RDD (com.esri.arcgis.gae.rdd.WrappedFeatureRDD).
package com.esri.arcgis.gae.rdd

import com.esri.arcgis.gae.GAContext
import com.esri.arcgis.st.{Feature, FeatureSchema}
import org.apache.spark.rdd.RDD
import org.apache.spark.{Partition, Partitioner, TaskContext}

/** The features of `self`, one to one, with a schema and an optional known count. */
class WrappedFeatureRDD(defaultGAC: GAContext, self: RDD[Feature], schema: FeatureSchema, count: Option[Long])
  extends FeatureRDD(defaultGAC, self) {

  def this(prev: FeatureRDD, metadata: FeatureMetadata) =
    this(prev.gaContext, prev, FeatureMetadata.toFeatureSchema(metadata), prev.fastCount)

  override lazy val featureSchema: FeatureSchema = schema

  lazy val metadata: FeatureMetadata = FeatureMetadata.fromFeatureSchema(schema)

  override def fastCount: Option[Long] = count

  @transient override val partitioner: Option[Partitioner] = self.partitioner

  override protected def getPartitions: Array[Partition] = firstParent[Feature].partitions

  override def compute(split: Partition, context: TaskContext): Iterator[Feature] =
    firstParent[Feature].iterator(split, context)
}

/** WrappedFeatureRDD factory. */
object WrappedFeatureRDD {
  def apply(rdd: FeatureRDD, metadata: FeatureMetadata): FeatureRDD = new WrappedFeatureRDD(rdd, metadata)
}
