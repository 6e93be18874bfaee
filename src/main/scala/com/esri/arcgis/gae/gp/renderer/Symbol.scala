package com.esri.arcgis.gae.gp.renderer

trait Symbol {
  def color: Color
  /**
   * Backticks are needed because type is a Scala keyword; every implementing case class declares
   * it the same way.
   */
  def `type`: String
}

object SimpleMarkerSymbol {
  /**
   * Plain strings rather than an enumeration, so a marker's style field accepts any text, not only
   * these.
   */
  object Style {
    val circle  = "esriSMSCircle"
    val cross   = "esriSMSCross"
    val diamond = "esriSMSDiamond"
    val path    = "esriSMSPath"
    val square  = "esriSMSSquare"
    val x       = "esriSMSX"
  }
  object Type {
    /**
     * Matches the esriSMS documented for SimpleMarkerSymbol's type field.
     */
    val simpleMarkerSymbol = "esriSMS"
  }
}

/**
 * @param `type` esriSMS
 * @param style [[SimpleMarkerSymbol.Style]]
 * @param size the size of the symbol
 * @param angle rotation angle of the symbol
 * @param xoffset offset on the x-axis
 * @param yoffset offset on the y-axis
 */
case class SimpleMarkerSymbol(color: Color, `type`: String, style: String,
                              size: Double,
                              outline: Option[SimpleLineSymbol] = None,
                              angle: Option[Int] = None, xoffset: Option[Int] = None, yoffset: Option[Int] = None) extends Symbol

/**
 * @param style the line style
 */
case class SimpleLineSymbol(color: Color, `type`: String, style: String, width: Double) extends Symbol

/**
 * @param style the fill pattern
 * @param outline the outline of the fill symbol
 */
case class SimpleFillSymbol(color: Color, `type`: String, style: String, outline: Option[SimpleLineSymbol] = None) extends Symbol
