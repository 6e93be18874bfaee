package com.esri.arcgis.gae.ags

object AGSConfig {

  // Config key indicating if queries to input layers will be inlined.
  val INPUT_LAYER_QUERY_INLINE_ENABLED = "gax.ags.layer.input.query_inline_enabled"
  /**
   * Default for the inline key; no default for the pushdown key is defined here.
   */
  val INPUT_LAYER_QUERY_INLINE_ENABLED_DEFAULT = true

  // Config key indicating if queries to input layers will be pushed down.
  val INPUT_LAYER_QUERY_PUSHDOWN_ENABLED = "gax.ags.layer.input.query_pushdown_enabled"

}
