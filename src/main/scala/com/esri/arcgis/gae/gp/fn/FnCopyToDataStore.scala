/*
 * Registers a geoprocessing step that takes one required feature layer and writes it unchanged to
 * the output parameter, so execute does no processing of its own.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.rdd.FeatureRDD

object FnCopyToDataStore extends GAFunction {
  val name = "CopyToDataStore"
  val displayName = "CopyToDataStore"
  val description = "Copy to ArcGIS Data Store"
  val category = "Data Management"

  val pInFeatures = InputParam[FeatureRDD]("inputLayer", "Input Layer", required = true)
  val pOutFeatures = OutputParam[FeatureRDD]("output", "Output Layer")

  override val parameters = Seq(pInFeatures, pOutFeatures)

  override def execute(implicit ctx: GAFunctionContext, args: GAFunctionArgs): Unit = {
    val features = args.required(pInFeatures)

    args(pOutFeatures) = features
  }
}
