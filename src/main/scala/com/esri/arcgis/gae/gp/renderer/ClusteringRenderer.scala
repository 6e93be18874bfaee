/*
 * Builds drawing info for cluster output: a unique-values renderer on the COLOR_ID field that
 * draws noise as small grey circles and eight cluster ids as larger colored circles.
 */
package com.esri.arcgis.gae.gp.renderer

object ClusteringRenderer {
  private [gp] def getDrawingInfo: Option[DrawingInfo] = Some(DrawingInfo(createRenderer, Option(10)))

  private def createRenderer: UniqueValuesRenderer = {
    val noiseRep = -1
    val colors = Array(
      Color(156, 156, 156, 255),
      Color(166, 206, 227, 255),
      Color(31, 120, 180, 255),
      Color(178, 223, 138, 255),
      Color(51, 160, 44, 255),
      Color(251, 154, 153, 255),
      Color(227, 26, 28, 255),
      Color(253, 191, 111, 255),
      Color(255, 127, 0, 255)
    )
    // Index 0 becomes COLOR_ID -1 with size 4 and the label "Noise". Any other index keeps its
    // number as the id, so ix 3 yields id 3, color (178,223,138), size 8 and the label "Cluster
    // Color 3".
    val uniqueValueSpecs = for (ix <- 0 to 8) yield {
      val colorId = if (ix == 0) noiseRep else ix
      val size = if (ix == 0) 4 else 8
      val label = if (ix == 0) "Noise" else s"Cluster Color $colorId"
      UniqueValueInfo(colorId, mkSymbol(colors(ix), size), Some(label))
    }
    UniqueValuesRenderer("COLOR_ID", uniqueValueInfos = uniqueValueSpecs)
  }

  private def mkSymbol(color: Color, size: Int): SimpleMarkerSymbol = {
    new SimpleMarkerSymbol(color,
      SimpleMarkerSymbol.Type.simpleMarkerSymbol,
      SimpleMarkerSymbol.Style.circle,
      size.toDouble,
      xoffset = Some(0),
      yoffset = Some(0),
      angle = Some(0)
    )
  }
}
