package com.esri.arcgis.gae.gp.renderer

import com.esri.arcgis.st.geometry.GeometryType
import org.json4s.{DefaultFormats, Extraction, Formats, JValue}
import org.json4s.jackson.Serialization

/** Defines renderers for map and layer elements. */
trait Renderer {

  /** Renderer as JSON string.
    *
    * @return JSON
    */
  def toJson: String = Renderer.toJson(this)

  /** Renderer as JSON value AST.
    *
    * @return JSON AST
    */
  def toJValue: JValue = Renderer.toJValue(this)
}

object Renderer {

  /**
   * Both toJson and toJValue pick up this implicit, so Color values are handled by ColorSerializer
   * in the string and the AST output alike. Fields holding None are left out of the JSON.
   */
  private implicit val formats: Formats = DefaultFormats + new Color.ColorSerializer

  /** Renderer as JSON string.
    *
    * @param renderer Renderer
    * @return JSON
    */
  def toJson(renderer: Renderer): String = Serialization.write(renderer)

  /** Renderer as JSON value AST.
    *
    * @param renderer Renderer
    * @return JSON AST
    */
  def toJValue(renderer: Renderer): JValue = Extraction.decompose(renderer)

  /** Creates a SimpleRenderer object.
    *
    * @param geometryType Geometry type
    * @param fillColor Fill color
    * @param strokeColor Stroke color
    * @return SimpleRenderer object
    */
  def simple(geometryType: GeometryType, fillColor: Option[Color], strokeColor: Option[Color]): SimpleRenderer = {
    // These colors apply only when the matching Option is None; a supplied color always takes
    // precedence.
    val fallbackFill = Color(0, 0, 255, 255)
    val fallbackStroke = Color(255, 255, 255, 255)

    val symbol = geometryType match {
      // Points and multipoints share one symbol: a circle marker of size 4 with a solid outline of
      // width 1.
      case GeometryType.Point | GeometryType.MultiPoint =>
        SimpleMarkerSymbol(
          fillColor.getOrElse(fallbackFill),
          "esriSMS",
          "esriSMSCircle",
          4,
          outline = Some(SimpleLineSymbol(strokeColor.getOrElse(fallbackStroke), "esriSLS", "esriSLSSolid", 1))
        )
      // Polygons get a solid fill whose outline uses the stroke color at width 1.
      case GeometryType.Polygon =>
        SimpleFillSymbol(
          fillColor.getOrElse(fallbackFill),
          "esriSFS",
          "esriSFSSolid",
          Some(SimpleLineSymbol(strokeColor.getOrElse(fallbackStroke), "esriSLS", "esriSLSSolid", 1))
        )
      case GeometryType.Polyline =>
        SimpleLineSymbol(
          fillColor.getOrElse(fallbackFill),
          "esriSLS",
          "esriSLSSolid",
          1
        )
      // Only Point, MultiPoint, Polygon and Polyline are accepted; any other geometry type throws
      // IllegalArgumentException instead of returning a renderer.
      case _ =>
        throw new IllegalArgumentException("Geometry type not supported for simple renderer")
    }
    // Every feature of the layer is drawn with this one symbol.
    SimpleRenderer(symbol)
  }
}

/** Simple renderer.
  *
  * @param symbol Symbol to render all features
  * @param `type` Type of renderer
  */
case class SimpleRenderer(
  symbol: Symbol,
  `type`: String = "simple"
) extends Renderer

/** ClassBreaks renderer.
  *
  * @param field Name of field to use values from
  * @param defaultSymbol Symbol to render features that don't fit into any classification
  * @param minValue Initial value used to classify features
  * @param classificationMethod Classification method used to classify features
  * @param classBreakInfos Classification information
  * @param `type` Type of renderer
  */
case class ClassBreaksRenderer(
  field: String,
  defaultSymbol: Option[Symbol],
  minValue: Double,
  classificationMethod: String,
  classBreakInfos: Seq[ClassBreakInfo],
  `type`: String = "classBreaks"
) extends Renderer

/** ClassBreak information.
  *
  * @param label Label for classification
  * @param description Description of classification
  * @param classMaxValue Maximum value of classification
  * @param symbol Symbol to render features in this classification
  */
case class ClassBreakInfo(
  label: String,
  description: String,
  classMaxValue: Double,
  symbol: Symbol
)

/** Unique values renderer.
  *
  * @param field1 Name of first field
  * @param field2 Name of second field
  * @param field3 Name of third field
  * @param uniqueValueInfos Unique value information
  * @param `type` Type of renderer
  */
case class UniqueValuesRenderer(
  field1: String,
  field2: String = null,
  field3: String = null,
  uniqueValueInfos: Seq[UniqueValueInfo],
  `type`: String = "uniqueValue"
) extends Renderer

/** Unique value information.
  *
  * @param value Value used to match feature for rendering
  * @param symbol Symbol to render matching features
  * @param label Label for values
  */
case class UniqueValueInfo(
  value: Any,
  symbol: Symbol,
  label: Option[String] = None
)
