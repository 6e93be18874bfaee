// Stand-in for the analytics engine's relational feature writer (com.esri.arcgis.gae.io.datastore).
package com.esri.arcgis.gae.io.datastore

import com.esri.arcgis.gae.rdd.FeatureMetadata
import com.esri.arcgis.st.Feature

/**
  * Writes features into the table `datasetName` of a relational data store over JDBC, in one
  * transaction; with `batchSize`, rows are sent in batches of that size. Made on the executors,
  * one per partition.
  */
class DataStoreFeatureWriter(val datasetName: String,
                             val metadata: FeatureMetadata,
                             val connInfo: DataStoreConnInfo,
                             val specialColumnInfo: Option[SpecialColumnInfo] = None,
                             val batchSize: Option[Int] = None) {

  /** Writes (or buffers) one feature under object id `id`. */
  def writeFeature(feature: Feature, id: Long): Unit =
    throw new UnsupportedOperationException("not done yet: DataStoreFeatureWriter.writeFeature")

  /** Sends the buffered features. */
  def flush(): Unit =
    throw new UnsupportedOperationException("not done yet: DataStoreFeatureWriter.flush")

  def commit(): Unit =
    throw new UnsupportedOperationException("not done yet: DataStoreFeatureWriter.commit")

  def rollback(): Unit =
    throw new UnsupportedOperationException("not done yet: DataStoreFeatureWriter.rollback")

  def close(): Unit =
    throw new UnsupportedOperationException("not done yet: DataStoreFeatureWriter.close")
}
