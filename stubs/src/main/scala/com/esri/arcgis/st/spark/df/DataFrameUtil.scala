// Stand-in for the analytics engine's DataFrame conversions (com.esri.arcgis.st.spark.df).
package com.esri.arcgis.st.spark.df

import com.esri.arcgis.st.spark.FeatureSchemaRDD
import com.esri.arcgis.st.spark.df.encoding.{GeometryEncoding, TimeEncoding}
import org.apache.spark.sql.DataFrame

/**
  * Converts between DataFrames and features.
  */
object DataFrameUtil {

  def featureRDDBuilder(df: DataFrame): FeatureRDDBuilder = new FeatureRDDBuilder(df)

  def dataFrameBuilder(features: FeatureSchemaRDD): DataFrameBuilder = new DataFrameBuilder(features, None, None)

  /** Reads features (attributes, geometry and time columns) from a DataFrame. */
  class FeatureRDDBuilder(val df: DataFrame) {
    def build(): FeatureSchemaRDD =
      throw new UnsupportedOperationException("not done yet: DataFrame to features")
  }

  /** Writes features to a DataFrame with the chosen geometry and time encodings. */
  class DataFrameBuilder(val features: FeatureSchemaRDD,
                         val geometryEncodingType: Option[GeometryEncoding.Type],
                         val timeEncodingType: Option[TimeEncoding.Type]) {

    def geometryEncoding(encoding: GeometryEncoding.Type): DataFrameBuilder =
      new DataFrameBuilder(features, Some(encoding), timeEncodingType)

    def timeEncoding(encoding: TimeEncoding.Type): DataFrameBuilder =
      new DataFrameBuilder(features, geometryEncodingType, Some(encoding))

    def build(): DataFrame =
      throw new UnsupportedOperationException("not done yet: features to DataFrame")
  }
}
