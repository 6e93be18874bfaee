// Stand-in for the analytics engine's DBSCAN clustering (com.esri.arcgis.st.spark.cluster).
package com.esri.arcgis.st.spark.cluster

import com.esri.arcgis.st.bins.PaddingXY
import com.esri.arcgis.st.spark.FeatureSchemaRDD
import org.apache.spark.util.LongAccumulator

/**
  * Planar DBSCAN clustering of point features.
  */
object ClusterDBSCAN {

  /**
    * Assigns each point its cluster (noise apart) for the search radius of `padding` and at least
    * `minPoints` points per cluster, counting noise points into `noiseCount`.
    * @return the features with their cluster, and the number of clusters
    */
  def assignColorId(features: FeatureSchemaRDD,
                    minPoints: Int,
                    padding: PaddingXY,
                    noiseCount: Option[LongAccumulator]): (FeatureSchemaRDD, Int) =
    throw new UnsupportedOperationException("not done yet: ClusterDBSCAN")
}
