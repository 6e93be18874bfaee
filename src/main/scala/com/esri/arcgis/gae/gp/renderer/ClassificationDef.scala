/*
 * Builds default class-breaks renderer definitions as nested untyped maps for aggregation output
 * classified on one field. defaultForAggregation sets natural-breaks classification and an
 * algorithmic color ramp, and calls defaultBaseSymbol for a symbol that fits the geometry type.
 */
package com.esri.arcgis.gae.gp.renderer

import com.esri.arcgis.st.geometry.GeometryType
import com.esri.arcgis.st.geometry.GeometryType._

object ClassificationDef {
  /**
   * breakCount defaults to 5 and is passed through unchecked. The ramp runs from the light
   * fromColor to the dark toColor, each given as [red, green, blue, alpha].
   */
  def defaultForAggregation(geometryType: GeometryType,
                            classificationField: String,
                            breakCount: Int = 5 ): Map[String, Any] = {
    Map[String, Any](
       "type" -> "classBreaksDef",
       "classificationField" -> classificationField,
       "classificationMethod" -> "esriClassifyNaturalBreaks",
       "breakCount" -> breakCount,
       "baseSymbol" -> defaultBaseSymbol(geometryType),
       "colorRamp" -> Map(
         "type" -> "algorithmic",
         "fromColor" -> Array(251,233,189,255),
         "toColor" -> Array(161,47,25,255),
         "algorithm"-> "esriHSVAlgorithm"
       )
    )
  }

  def defaultBaseSymbol(geometryType: GeometryType): Map[String, Any] = {
    // Polygons get a solid fill with a grey outline, polylines get the grey line alone, and points
    // or multipoints get a size-4 circle. Any other geometry type matches no case and raises a
    // MatchError.
    geometryType match {
      case Polygon => {
        Map[String, Any](
          "type" -> "esriSFS",
          "style" -> "esriSFSSolid",
          "outline" -> Map(
            "color" -> Array(110,110,110,255),
            "type" -> "esriSLS",
            "style" -> "esriSLSSolid",
            "width" -> 1.0
          )
        )
      }
      case Polyline => {
        Map[String, Any](
          "color" -> Array(110,110,110,255),
          "type" -> "esriSLS",
          "style" -> "esriSLSSolid",
          "width" -> 1.0
        )
      }
      case Point | MultiPoint => {
        Map[String, Any] (
          "type" -> "esriSMS",
          "style" -> "esriSMSCircle",
          "size" ->  4.0,
          "outline" -> Map(
            "color" -> Array(110,110,110,255),
            "type" -> "esriSLS",
            "style" -> "esriSLSSolid",
            "width" -> 1.0
          )
        )
      }
    }
  }
}
