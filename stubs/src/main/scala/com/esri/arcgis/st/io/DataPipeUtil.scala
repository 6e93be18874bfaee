// Stand-in for the analytics engine's loaded-data conversion (com.esri.arcgis.st.io).
package com.esri.arcgis.st.io

import com.esri.arcgis.st.spark.FeatureSchemaRDD
import org.apache.spark.sql.DataFrame

/**
  * Turns what a data source loads into features.
  */
object DataPipeUtil {

  /** Features with the rows' values as attributes (no geometry or time yet). */
  def toFeatureRDD(loaded: DataFrame): FeatureSchemaRDD =
    throw new UnsupportedOperationException("not done yet: DataPipeUtil.toFeatureRDD")
}
