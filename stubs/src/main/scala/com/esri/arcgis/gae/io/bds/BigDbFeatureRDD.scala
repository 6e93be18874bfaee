// Stand-in for the analytics engine's spatiotemporal data store reader (com.esri.arcgis.gae.io.bds).
package com.esri.arcgis.gae.io.bds

import com.esri.arcgis.bds.ConnectionInfo
import com.esri.arcgis.gae.GAContext
import com.esri.arcgis.gae.io.sql.QueryFilter
import com.esri.arcgis.gae.rdd.FeatureRDD

/** Reads a dataset of the spatiotemporal data store. */
object BigDbFeatureRDD {

  /** The features of `datasetName` that `queryFilter` selects. */
  def apply(ga: GAContext, datasetName: String, queryFilter: Option[QueryFilter], conn: ConnectionInfo): FeatureRDD =
    throw new UnsupportedOperationException("not done yet: BigDbFeatureRDD")
}

/** Helpers for the spatiotemporal data store's failures. */
object BigDbUtil {

  /** The failure of each node of the cluster, by node, from a "no nodes left" failure. */
  def getNodeFailureMap(e: Throwable): Map[String, Throwable] =
    throw new UnsupportedOperationException("not done yet: BigDbUtil.getNodeFailureMap")
}
