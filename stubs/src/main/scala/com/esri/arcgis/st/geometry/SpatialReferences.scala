// Stand-in for the analytics engine's spatial reference knowledge (com.esri.arcgis.st.geometry), over esri-geometry-api.
package com.esri.arcgis.st.geometry

import com.esri.core.{geometry => core}

/**
  * What the engine knows of a spatial reference beyond esri-geometry-api: its kind (geographic or
  * projected), its linear unit and its extents. Geographic systems, Web Mercator and World Cylindrical
  * Equal Area are known; other systems are read from their WKT where they can be.
  */
private[arcgis] object SpatialReferences {

  val WebMercatorIds = Set(3857, 102100, 102113, 3785, 900913)
  val CylindricalEqualAreaIds = Set(54034)
  /** Half the WGS 84 equator length in metres (Web Mercator's x limit). */
  val HalfEquator: Double = math.Pi * Projection.A

  private def wkt(sref: SpatialReference): String = Option(sref.getText).getOrElse("").trim.toUpperCase

  def isGCS(sref: SpatialReference): Boolean = {
    val id = sref.getID
    if (id > 0) (id >= 4000 && id < 5000) || (id >= 37000 && id < 38000) || (id >= 104000 && id < 105000)
    else wkt(sref).startsWith("GEOGCS")
  }

  def isProjected(sref: SpatialReference): Boolean =
    !isGCS(sref) && (sref.getID > 0 || wkt(sref).startsWith("PROJCS"))

  def isWebMercator(sref: SpatialReference): Boolean =
    WebMercatorIds.contains(sref.getID) || wkt(sref).contains("MERCATOR_AUXILIARY_SPHERE")

  def isCylindricalEqualArea(sref: SpatialReference): Boolean =
    CylindricalEqualAreaIds.contains(sref.getID) || wkt(sref).contains("WORLD_CYLINDRICAL_EQUAL_AREA")

  /** Geographic systems and Web Mercator wrap around the world in x. */
  def isPannable(sref: SpatialReference): Boolean = isGCS(sref) || isWebMercator(sref)

  def latestID(sref: SpatialReference): Int = sref.getID match {
    case 102100 | 102113 | 3785 | 900913 => 3857
    case id => id
  }

  def pannableExtent(sref: SpatialReference): Envelope2D =
    if (isGCS(sref)) new core.Envelope2D(-180, -90, 180, 90)
    else if (isWebMercator(sref)) new core.Envelope2D(-HalfEquator, -HalfEquator, HalfEquator, HalfEquator)
    else throw new IllegalArgumentException(s"Spatial reference ${sref.getID} is not pannable")

  def validCoordinateRange(sref: SpatialReference): Envelope2D =
    if (isGCS(sref)) new core.Envelope2D(-180, -90, 180, 90)
    else if (isWebMercator(sref)) new core.Envelope2D(-HalfEquator, -HalfEquator, HalfEquator, HalfEquator)
    else if (isCylindricalEqualArea(sref)) {
      val yMax = Projection.cylindricalEqualAreaY(90.0)
      new core.Envelope2D(-HalfEquator, -yMax, HalfEquator, yMax)
    } else throw new UnsupportedOperationException(
      s"not done yet: valid coordinate range of spatial reference ${Option(sref.getID).filter(_ > 0).getOrElse(sref.getText)}")

  def fullWorldExtent(sref: SpatialReference): Envelope2D = validCoordinateRange(sref)

  /** Metres per unit of a projected system's linear unit (WKT `UNIT` at the end of the PROJCS). */
  def metersPerUnit(sref: SpatialReference): Double = {
    val text = wkt(sref)
    val unit = """UNIT\["[^"]*",\s*([0-9.Ee+-]+)\]\s*\]\s*$""".r
    if (text.startsWith("PROJCS")) unit.findFirstMatchIn(text) match {
      case Some(m) => m.group(1).toDouble
      case None => throw new UnsupportedOperationException(s"not done yet: linear unit of $text")
    } else {
      val id = sref.getID
      if (isWebMercator(sref) || isCylindricalEqualArea(sref) || (id >= 32601 && id <= 32760) ||
          (id >= 54001 && id <= 54099) || (id >= 102001 && id <= 102099)) 1.0
      else throw new UnsupportedOperationException(s"not done yet: linear unit of spatial reference $id")
    }
  }
}
