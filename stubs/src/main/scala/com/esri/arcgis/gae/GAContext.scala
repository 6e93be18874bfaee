// Stand-in for the analytics engine's context (com.esri.arcgis.gae.GAContext) over a SparkContext.
package com.esri.arcgis.gae

import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.st.FeatureSchema
import org.apache.spark.rdd.RDD
import org.apache.spark.{Partition, SparkConf, SparkContext, TaskContext}

/** The engine's handle on a Spark context. */
class GAContext(val sparkContext: SparkContext) {

  /** The Spark settings of the context. */
  def configuration: SparkConf = sparkContext.getConf

  /** Distributes features; give them a schema with `withFeatureSchema`. */
  def makeRDD(features: Seq[Feature], numSlices: Int = sparkContext.defaultParallelism): GAContext.FeatureRows =
    new GAContext.FeatureRows(this, sparkContext.makeRDD(features, numSlices))

  /** Contexts over the same Spark context are the same. */
  override def equals(other: Any): Boolean = other match {
    case ga: GAContext => ga.sparkContext eq sparkContext
    case _ => false
  }
  override def hashCode: Int = System.identityHashCode(sparkContext)
  override def toString: String = s"GAContext(${sparkContext.appName}, ${sparkContext.master})"
}

/** GAContext factories. */
object GAContext {

  def apply(conf: SparkConf): GAContext = new GAContext(new SparkContext(conf))

  def apply(master: String, appName: String, conf: SparkConf): GAContext =
    new GAContext(new SparkContext(conf.clone().setMaster(master).setAppName(appName)))

  def fromSparkContext(sc: SparkContext): GAContext = new GAContext(sc)

  /** Distributed features that have no schema yet. */
  class FeatureRows(@transient val gaContext: GAContext, prev: RDD[Feature]) extends RDD[Feature](prev) {

    def withFeatureSchema(schema: FeatureSchema): FeatureRDD = FeatureRDD(gaContext, this, schema)

    override protected def getPartitions: Array[Partition] = firstParent[Feature].partitions

    override def compute(split: Partition, context: TaskContext): Iterator[Feature] =
      firstParent[Feature].iterator(split, context)
  }
}
