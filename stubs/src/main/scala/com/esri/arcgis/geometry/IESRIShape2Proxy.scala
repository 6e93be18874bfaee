// Stand-in for the host's shape export view of a geometry (com.esri.arcgis.geometry).
package com.esri.arcgis.geometry

import com.esri.core.geometry.{OperatorExportToESRIShape, ShapeExportFlags}

/** Exports a geometry of this package as shape bytes (through esri-geometry-api). */
class IESRIShape2Proxy(geometry: AnyRef) {
  private def shapeBytes(): scala.Array[Byte] = {
    val buffer = OperatorExportToESRIShape.local()
      .execute(ShapeExportFlags.ShapeExportDefaults, CoreGeometry.toCore(geometry.asInstanceOf[IGeometry]))
    val bytes = new scala.Array[Byte](buffer.remaining())
    buffer.get(bytes)
    bytes
  }

  /** The number of bytes the export writes; the flags are ignored. */
  def getESRIShapeSizeEx2(exportFlags: Int): Int = shapeBytes().length

  /** Writes the shape into `buffer` and its length into byteCount(0); the flags are ignored. */
  def exportToESRIShapeEx2(exportFlags: Int, byteCount: scala.Array[Int], buffer: scala.Array[Byte]): Unit = {
    val bytes = shapeBytes()
    System.arraycopy(bytes, 0, buffer, 0, bytes.length)
    byteCount(0) = bytes.length
  }
}
