// Stand-in for the analytics engine's loaded-data conversion (com.esri.arcgis.st.io).
package com.esri.arcgis.st.io

import com.esri.arcgis.gae.rdd.FeatureMetadata
import com.esri.arcgis.st.Feature
import com.esri.arcgis.st.spark.FeatureSchemaRDD
import org.apache.spark.sql.DataFrame

/**
 * Turns what a data source loads into features.
 */
object DataPipeUtil {

  /** Features with the rows' values as attributes (no geometry or time yet), of the rows' schema. */
  def toFeatureRDD(loaded: DataFrame): FeatureSchemaRDD =
    FeatureSchemaRDD(loaded.rdd.map(row => new Feature(row.toSeq.toArray, null, null)),
      FeatureMetadata.toFeatureSchema(FeatureMetadata(loaded.schema)))
}
