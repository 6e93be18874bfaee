// Stand-in for the analytics engine's feature service layer reader (com.esri.arcgis.gae.io.fsvc).
package com.esri.arcgis.gae.io.fsvc

import com.esri.arcgis.gae.GAContext
import com.esri.arcgis.gae.io.sql.QueryFilter
import com.esri.arcgis.gae.rdd.FeatureRDD

/** Reads the features of a feature service layer through its REST `query` operation. */
object FeatureServiceLayerRDD {

  /**
    * The features of the layer at `url` that `queryFilter` selects, queried with `token`;
    * `hosted` says the layer is hosted by this site's own server.
    */
  def apply(ga: GAContext, url: String, queryFilter: Option[QueryFilter], token: Option[String],
            hosted: Boolean = false): FeatureRDD =
    throw new UnsupportedOperationException("not done yet: FeatureServiceLayerRDD")
}
