/*
 * Bundles one default FeatureSchemaRDD with an optional name and further named layers, which
 * default to none and an empty list.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.st.spark.FeatureSchemaRDD

case class LayerOutput(defaultLayer: FeatureSchemaRDD, defaultLayerName: Option[String] = None, additionalLayers: Seq[NamedLayer] = Nil)
case class NamedLayer(name: String, features: FeatureSchemaRDD)
