// Stand-in for the analytics engine's binned features (com.esri.arcgis.gae.rdd.BinnedFeatureRDD).
package com.esri.arcgis.gae.rdd

import com.esri.arcgis.st.bins.Binner
import com.esri.arcgis.st.stats.SummaryStatistic

/** Features assigned to the bins (and time slices) of a binner. */
class BinnedFeatureRDD(val features: FeatureRDD, val binner: Binner) extends Serializable {

  /** One polygon per non-empty bin with the count and the statistics. */
  def summarize(statistics: Seq[SummaryStatistic]): FeatureRDD =
    throw new UnsupportedOperationException("not done yet: summarize features in bins")
}
