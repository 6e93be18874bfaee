/*
 * Serializes a renderer and optional transparency to JSON, either as text or as a json4s tree.
 */
package com.esri.arcgis.gae.gp.renderer

import org.json4s.Extraction
import org.json4s.JsonAST.JValue
import org.json4s.jackson._

object DrawingInfo {
  /**
   * Both conversions pick up these implicit formats, so colors are written by the Color
   * serializer.
   */
  implicit private val formats = org.json4s.DefaultFormats + new Color.ColorSerializer

  def toJson(drawingInfo: DrawingInfo): String = Serialization.write(drawingInfo)

  def toJValue(drawingInfo: DrawingInfo): JValue = Extraction.decompose(drawingInfo)
}

case class DrawingInfo(renderer: Renderer, transparency: Option[Int] = None) {
  def toJson: String = DrawingInfo.toJson(this)

  def toJValue: JValue = DrawingInfo.toJValue(this)
}
