package com.esri.arcgis.gae.gp.renderer

import org.json4s.{CustomSerializer, JArray, JInt}

case class Color(red: Int, green: Int, blue: Int, alpha: Int)

object Color {
  // Serializes a color as a [red, green, blue, alpha] array; reading is not implemented
  class ColorSerializer extends CustomSerializer[Color]( _ => ( {
    case jValue => ???
  }, {
    // Writes the components in red, green, blue, alpha order. For example, Color(255,127,0,255)
    // becomes [255,127,0,255].
    case color: Color =>
      JArray(List(
        JInt(color.red),
        JInt(color.green),
        JInt(color.blue),
        JInt(color.alpha)
      ))
  }))

  /**
   * Keeps alpha as well as red, green and blue, each in 0 to 255.
   */
  def fromJavaColor(color: java.awt.Color): Color = {
    Color(color.getRed, color.getGreen, color.getBlue, color.getAlpha)
  }
}
