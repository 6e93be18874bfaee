// Stand-in for the analytics engine's shapefile access (com.esri.arcgis.gae.io.shp).
package com.esri.arcgis.gae.io.shp

import com.esri.arcgis.st.geometry.{GeometryType, SpatialReference}
import org.apache.hadoop.fs.{FileSystem, Path}

/** A shapefile (`.shp` with its `.shx`, `.dbf` and `.prj`) at `path` of `fs`. */
class Shapefile(val fs: FileSystem, val path: Path) {

  /** A reader of the shapefile's features, one at a time. */
  def createFeatureReader(): ShapefileFeatureReader = new ShapefileFeatureReader(this)

  /** The shape type of the `.shp` header. */
  def readGeometryType(): GeometryType =
    throw new UnsupportedOperationException("not done yet: Shapefile.readGeometryType")

  /** The spatial reference of the `.prj` file. */
  def readSpatialReference(): SpatialReference =
    throw new UnsupportedOperationException("not done yet: Shapefile.readSpatialReference")
}

object Shapefile {
  def get(fs: FileSystem, path: Path): Shapefile = new Shapefile(fs, path)
}

/** Reads a shapefile's features in order: `open`, then `next` until false, reading each one's values. */
class ShapefileFeatureReader(val shapefile: Shapefile) extends java.io.Closeable {

  def open(): Unit =
    throw new UnsupportedOperationException("not done yet: ShapefileFeatureReader")

  /** Moves to the next feature; false after the last. */
  def next(): Boolean =
    throw new UnsupportedOperationException("not done yet: ShapefileFeatureReader")

  /** The attribute values of the current feature. */
  def getAttributes: Array[AnyRef] =
    throw new UnsupportedOperationException("not done yet: ShapefileFeatureReader")

  override def close(): Unit = ()
}
