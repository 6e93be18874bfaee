// Stand-in for the analytics engine's spatial reference knowledge (com.esri.arcgis.st.geometry), over esri-geometry-api and proj4j.
package com.esri.arcgis.st.geometry

import java.lang.Double.isFinite

import com.esri.core.{geometry => core}
import org.locationtech.proj4j.proj.MercatorProjection
import org.locationtech.proj4j.{CRSFactory, CoordinateReferenceSystem, ProjCoordinate}

import scala.collection.concurrent.TrieMap
import scala.util.Try

/**
 * What the engine knows of a spatial reference beyond esri-geometry-api: its kind (geographic or
 * projected), its linear unit and its extents, from proj4j's definition of its wkid (its EPSG
 * registry, else its other one). A spatial reference given by WKT alone is only known as geographic
 * or projected.
 */
private[arcgis] object SpatialReferences {

  private val factory = new CRSFactory
  private val systems = TrieMap.empty[Int, CoordinateReferenceSystem]

  private def wkt(sref: SpatialReference): String = Option(sref.getText).getOrElse("").trim.toUpperCase

  /** proj4j's system of the spatial reference's wkid; World Cylindrical Equal Area, which its registries lack, by its parameters. */
  def crs(sref: SpatialReference): CoordinateReferenceSystem = systems.getOrElseUpdate(latestID(sref), latestID(sref) match {
    case 54034 => factory.createFromParameters("ESRI:54034", "+proj=cea +lon_0=0 +lat_ts=0 +x_0=0 +y_0=0 +datum=WGS84 +units=m")
    case id => Try(factory.createFromName(s"EPSG:$id")).orElse(Try(factory.createFromName(s"ESRI:$id")))
      .getOrElse(throw new UnsupportedOperationException(s"Spatial reference ${if (id > 0) id else sref.getText} is not supported"))
  })

  def isGCS(sref: SpatialReference): Boolean =
    if (sref.getID > 0) crs(sref).isGeographic else wkt(sref).startsWith("GEOGCS")

  def isProjected(sref: SpatialReference): Boolean =
    !isGCS(sref) && (sref.getID > 0 || wkt(sref).startsWith("PROJCS"))

  /** Geographic systems and Mercator projections wrap around the world in x. */
  def isPannable(sref: SpatialReference): Boolean =
    isGCS(sref) || crs(sref).getProjection.isInstanceOf[MercatorProjection]

  def latestID(sref: SpatialReference): Int = sref.getID match {
    case 102100 | 102113 | 3785 | 900913 => 3857
    case id => id
  }

  def pannableExtent(sref: SpatialReference): Envelope2D =
    if (isPannable(sref)) validCoordinateRange(sref)
    else throw new IllegalArgumentException(s"Spatial reference ${sref.getID} is not pannable")

  /** The extent of the longitudes and latitudes that the projection takes, in its coordinates. */
  def validCoordinateRange(sref: SpatialReference): Envelope2D =
    if (isGCS(sref)) new core.Envelope2D(-180, -90, 180, 90)
    else {
      val p = crs(sref).getProjection
      val range = new core.Envelope2D()
      range.setEmpty()
      // a grid over the longitudes (about the central meridian) and latitudes it takes
      for (i <- 0 to 16; j <- 0 to 16) {
        val lon = p.getProjectionLongitudeDegrees + p.getMinLongitudeDegrees + (p.getMaxLongitudeDegrees - p.getMinLongitudeDegrees) * i / 16
        val lat = p.getMinLatitudeDegrees + (p.getMaxLatitudeDegrees - p.getMinLatitudeDegrees) * j / 16
        Try(p.project(new ProjCoordinate(lon, lat), new ProjCoordinate)).filter(xy => isFinite(xy.x + xy.y))
          .foreach(xy => range.merge(xy.x, xy.y))
      }
      range
    }

  def fullWorldExtent(sref: SpatialReference): Envelope2D = validCoordinateRange(sref)

  /** Metres per unit of the system's linear unit. */
  def metersPerUnit(sref: SpatialReference): Double = 1 / crs(sref).getProjection.getFromMetres
}
