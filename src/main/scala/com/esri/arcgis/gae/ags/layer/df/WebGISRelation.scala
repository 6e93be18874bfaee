/*
 * Exposes a web GIS layer URL as a Spark SQL relation by resolving it to an input handler, reading
 * its features and building a DataFrame with EsriJSON geometry and timestamp time columns. Both
 * the schema and each scan load the layer afresh through loadLayer.
 */
package com.esri.arcgis.gae.ags.layer.df

import java.net.URI

import com.esri.arcgis.gae.GAContext
import com.esri.arcgis.gae.ags.layer.input.{GPLayerInputHandler, LayerInputOptions}
import com.esri.arcgis.gae.ags.{UnsupportedLayerURI, WebGISContext}
import com.esri.arcgis.st.spark.df.DataFrameUtil
import com.esri.arcgis.st.spark.df.encoding.{GeometryEncoding, TimeEncoding}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.sources.{BaseRelation, Filter, PrunedFilteredScan}
import org.apache.spark.sql.{DataFrame, Row, SQLContext}
import org.apache.spark.sql.types.StructType

import scala.annotation.meta.param
import scala.util.{Failure, Success}

/**
 * sqlContext and webgis are marked transient so they are not serialized with the relation.
 */
class WebGISRelation(@(transient @param) val sqlContext: SQLContext,
                     @(transient @param) webgis: WebGISContext,
                     url: String) extends BaseRelation
  with PrunedFilteredScan {
  override def schema: StructType = loadLayer(url).schema

  override def buildScan(requiredColumns: Array[String], filters: Array[Filter]): RDD[Row] =
    // Selects the requested columns, in the order Spark lists them, from a newly loaded DataFrame.
    loadLayer(url).select(requiredColumns.map(col): _*).rdd

  /**
   * Default options carry no token, referrer or query filter. Failures surface as thrown
   * exceptions rather than a Try.
   */
  private def loadLayer(uri: String, options: LayerInputOptions = LayerInputOptions()): DataFrame = {
    GPLayerInputHandler(new URI(uri), webgis, options) match {
      case Some(handler) =>
        handler.read(GAContext.fromSparkContext(sqlContext.sparkContext)) match {
          case Success(features) =>
            DataFrameUtil.dataFrameBuilder(features)
              .geometryEncoding(GeometryEncoding.Type.EsriJSON)
              .timeEncoding(TimeEncoding.Type.Timestamps)
              .build()
          case Failure(e) =>
            throw e
        }
      case None =>
        // No registered handler accepted this URI.
        throw UnsupportedLayerURI(uri)
    }
  }
}
