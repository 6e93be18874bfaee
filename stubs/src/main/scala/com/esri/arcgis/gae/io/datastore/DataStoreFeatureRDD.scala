// Stand-in for the analytics engine's relational data store reader (com.esri.arcgis.gae.io.datastore).
package com.esri.arcgis.gae.io.datastore

import com.esri.arcgis.gae.GAContext
import com.esri.arcgis.gae.io.sql.QueryFilter
import com.esri.arcgis.gae.rdd.{FeatureMetadata, FeatureRDD}
import com.esri.arcgis.st.Feature
import org.apache.spark.{Partition, TaskContext}

/**
  * The features of table `tableName` of a relational data store that `queryFilter` selects, read
  * over JDBC in `numParts` partitions: attributes as `metadata` describes them, geometry and time
  * from the special columns (the geometry in the store's spatial reference `sdesrid`).
  */
class DataStoreFeatureRDD(ga: GAContext,
                          val tableName: String,
                          val queryFilter: QueryFilter,
                          val specialColumnInfo: SpecialColumnInfo,
                          val metadata: FeatureMetadata,
                          val connInfo: DataStoreConnInfo,
                          val numParts: Option[Int] = None,
                          val sdesrid: Option[Int] = None) extends FeatureRDD(ga, Nil) {

  override protected def getPartitions: Array[Partition] =
    throw new UnsupportedOperationException("not done yet: DataStoreFeatureRDD")

  override def compute(split: Partition, context: TaskContext): Iterator[Feature] =
    throw new UnsupportedOperationException("not done yet: DataStoreFeatureRDD")
}

object DataStoreFeatureRDD {
  def apply(ga: GAContext, tableName: String, queryFilter: QueryFilter, specialColumnInfo: SpecialColumnInfo,
            metadata: FeatureMetadata, connInfo: DataStoreConnInfo, numParts: Option[Int] = None,
            sdesrid: Option[Int] = None): DataStoreFeatureRDD =
    new DataStoreFeatureRDD(ga, tableName, queryFilter, specialColumnInfo, metadata, connInfo, numParts, sdesrid)
}
