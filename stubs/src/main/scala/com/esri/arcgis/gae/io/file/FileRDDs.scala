// Stand-in for the analytics engine's file dataset readers (com.esri.arcgis.gae.io.file).
package com.esri.arcgis.gae.io.file

import com.esri.arcgis.gae.GAContext
import com.esri.arcgis.gae.rdd.{FeatureMetadata, FeatureRDD}
import com.esri.arcgis.st.Feature
import org.apache.hadoop.conf.Configuration
import org.apache.spark.{Partition, TaskContext}

/**
  * The records of the delimited text files at `path` (a file or a folder) as features with the
  * attributes of `metadata`: fields split at `fieldDelimiter`, records at `recordTerminator`,
  * optionally quoted with `quoteChar`, in `encoding`, the first record skipped when `hasHeaderRow`.
  */
class DelimitedFileRDD(ga: GAContext,
                       @transient val hadoopConf: Configuration,
                       val path: String,
                       val metadata: FeatureMetadata,
                       val fieldDelimiter: Char,
                       val recordTerminator: Char,
                       val hasHeaderRow: Boolean,
                       val encoding: String,
                       val quoteChar: Option[Char]) extends FeatureRDD(ga, Nil) {

  override protected def getPartitions: Array[Partition] =
    throw new UnsupportedOperationException("not done yet: DelimitedFileRDD")

  override def compute(split: Partition, context: TaskContext): Iterator[Feature] =
    throw new UnsupportedOperationException("not done yet: DelimitedFileRDD")
}

/** The features of the shapefiles at `path` (a `.shp` file or a folder of them). */
class ShapefileRDD(ga: GAContext, @transient val hadoopConf: Configuration, val path: String) extends FeatureRDD(ga, Nil) {

  /** The attributes of the `.dbf`, the shape type and the `.prj` spatial reference. */
  override lazy val metadata: FeatureMetadata =
    throw new UnsupportedOperationException("not done yet: ShapefileRDD")

  override protected def getPartitions: Array[Partition] =
    throw new UnsupportedOperationException("not done yet: ShapefileRDD")

  override def compute(split: Partition, context: TaskContext): Iterator[Feature] =
    throw new UnsupportedOperationException("not done yet: ShapefileRDD")
}
