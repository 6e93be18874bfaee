/*
 * Writes a FeatureRDD as a layer output by wrapping it in LayerOutput. Both the declared parameter
 * types and the write are delegated to one LayerOutputConverter.
 */
package com.esri.arcgis.gae.gp.adapt.param

import com.esri.arcgis.gae.gp.GPAdapterContext
import com.esri.arcgis.gae.gp.fn.{Domain, GPType, LayerOutput}
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.geodatabase.IGPValue

/** Provides conversion of FeatureRDD values to layer output parameters. */
class FeatureRDDOutputConverter extends GPOutputValueConverter[FeatureRDD] {

  private val layerConverter = new LayerOutputConverter

  override def createGPTypes(domains: Seq[Domain[FeatureRDD]]): Seq[GPType] =
    // The given domains are dropped, so the layer types are built with none.
    layerConverter.createGPTypes(Nil)

  override def write(ctx: GPAdapterContext, gpValues: Seq[IGPValue], value: FeatureRDD) =
    layerConverter.write(ctx, gpValues, LayerOutput(value))
}
