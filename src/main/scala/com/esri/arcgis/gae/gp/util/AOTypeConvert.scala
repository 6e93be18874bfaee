/*
 * Converts geometries and spatial references between ArcObjects types and the com.esri.arcgis.st
 * and com.esri.core types, and rewrites Windows-style paths for other platforms. Each geometry and
 * spatial reference converter returns null for null input. ArcObjects geometries other than
 * envelopes pass through an ESRI shape byte buffer. The reverse direction rebuilds each ArcObjects
 * geometry vertex by vertex.
 */
package com.esri.arcgis.gae.gp.util

import com.esri.arcgis.geometry.{Envelope => AOEnvelope, Line => AOLine, Multipoint => AOMultiPoint, Point => AOPoint, Polygon => AOPolygon, Polyline => AOPolyline, _}
import com.esri.arcgis.st.geometry.{Envelope, Geometry, SpatialReference}
import org.apache.hadoop.util.Shell

object AOTypeConvert {
  /**
   * On Windows the path is returned unchanged. Elsewhere the first drive-letter-and-colon match is
   * dropped and backslashes become slashes, so "C:\data\in.shp" becomes "/data/in.shp".
   */
  def toJavaPath(path: String) = {
    // get rid of starting drive letter and colon if not on Windows
    if (!Shell.WINDOWS) path.replaceFirst("[a-zA-Z]:", "").replace("""\""", "/") else path
  }

  def toJava(envelope: IEnvelope): Envelope = {
    if (envelope == null) null
    else {
      // An empty ArcObjects envelope maps to the no-argument Envelope instead of copying its
      // bounds.
      if (envelope.isEmpty) {
        Envelope()
      } else {
        Envelope(envelope.getXMin, envelope.getYMin, envelope.getXMax, envelope.getYMax)
      }
    }
  }

  def toJava(sref: ISpatialReference): SpatialReference = {
    sref match {
      // Only GEN2 implementations can export their text; any other reference, and null, falls
      // through to null.
      case sr: IESRISpatialReferenceGEN2 => {
        // Single-element arrays act as out-parameters for the export call; result.head is the
        // exported text, and the written count is ignored.
        val result = Array.ofDim[String](1)
        val written = Array.ofDim[Int](1)
        sr.exportToESRISpatialReference2(result, written)
        SpatialReference(result.head)
      }
      case _ => null
    }
  }

  def toArcObjects(sref: SpatialReference): ISpatialReference = {
    if (sref == null) null
    else {
      val refSpatialReference = Array.ofDim[ISpatialReference](1)
      val refBytesWritten = Array.ofDim[Int](1)
      // The reference's text is used when present, otherwise its numeric ID as a string; the
      // created reference arrives through the one-slot out array.
      new SpatialReferenceEnvironment().createESRISpatialReference(Option(sref.getText).getOrElse(sref.getID.toString), refSpatialReference, refBytesWritten)
      refSpatialReference.head
    }
  }

  def toJava(geometry: IGeometry): Geometry = {
    if (geometry == null) null
    else {
      geometry match {
        // Envelopes are converted directly by the envelope overload rather than through the shape
        // export below.
        case envelope: IEnvelope => toJava(envelope)
        case _ => {
          val shape = new IESRIShape2Proxy(geometry)
          // The buffer is sized by getESRIShapeSizeEx2 with the same flag 0 that the export uses,
          // so the exported bytes fit exactly.
          val buffer = Array.ofDim[Byte](shape.getESRIShapeSizeEx2(0))
          val refCount = Array(0)
          shape.exportToESRIShapeEx2(0, refCount, buffer)
          Geometry.fromEsriShape(buffer)
        }
      }
    }
  }

  def toArcObjects(geometry: com.esri.core.geometry.Geometry): IGeometry = {
    if (geometry == null) null
    else {
      geometry match {
        case polygon: com.esri.core.geometry.Polygon =>
          val aoPolygon = new AOPolygon()
          (0 until polygon.getPathCount).foreach { ringIndex =>
            val start = polygon.getPathStart(ringIndex)
            val end = polygon.getPathEnd(ringIndex)
            val ring = new Ring
            (start until end).foreach { pointIndex =>
              val point = polygon.getPoint(pointIndex)
              val aoPoint = new AOPoint
              aoPoint.setX(point.getX)
              aoPoint.setY(point.getY)
              aoPoint.setZ(point.getZ)
              aoPoint.setM(point.getM)
              ring.addPoint(aoPoint, null, null)
            }
            // Each ring is closed before it is added to the polygon.
            ring.close()
            aoPolygon.addGeometry(ring, null, null)
          }
          // Called once, after all rings have been added.
          aoPolygon.geometriesChanged()
          aoPolygon

        case polyline: com.esri.core.geometry.Polyline =>
          val aoPolyline = new AOPolyline()
          (0 until polyline.getPathCount).foreach { ringIndex =>
            val start = polyline.getPathStart(ringIndex)
            val end = polyline.getPathEnd(ringIndex)
            val path = new Path
            (start until end).foreach { pointIndex =>
              val point = polyline.getPoint(pointIndex)
              val aoPoint = new AOPoint
              aoPoint.setX(point.getX)
              aoPoint.setY(point.getY)
              aoPoint.setZ(point.getZ)
              aoPoint.setM(point.getM)
              path.addPoint(aoPoint, null, null)
            }
            aoPolyline.addGeometry(path, null, null)
          }
          aoPolyline

        case point: com.esri.core.geometry.Point =>
          val aoPoint = new AOPoint()
          aoPoint.setX(point.getX)
          aoPoint.setY(point.getY)
          aoPoint.setZ(point.getZ)
          aoPoint.setM(point.getM)
          aoPoint

        case multiPoint: com.esri.core.geometry.MultiPoint =>
          val aoMultiPoint = new AOMultiPoint()
          (0 until multiPoint.getPointCount).foreach { pointIndex =>
            val point = multiPoint.getPoint(pointIndex)
            val aoPoint = new AOPoint
            aoPoint.setX(point.getX)
            aoPoint.setY(point.getY)
            aoPoint.setZ(point.getZ)
            aoPoint.setM(point.getM)
            aoMultiPoint.addPoint(aoPoint, null, null)
          }
          aoMultiPoint

        // Only X and Y of the two endpoints are copied; Z and M are left unset.
        case line: com.esri.core.geometry.Line =>
          val aoLine = new AOLine()
          val aoFromPoint = new AOPoint
          aoFromPoint.setX(line.getStartX)
          aoFromPoint.setY(line.getStartY)
          aoLine.setFromPoint(aoFromPoint)
          val aoToPoint = new AOPoint
          aoToPoint.setX(line.getEndX)
          aoToPoint.setY(line.getEndY)
          aoLine.setToPoint(aoToPoint)
          aoLine

        case env: com.esri.core.geometry.Envelope =>
          val aoEnvelope = new AOEnvelope()
          // Sets all four bounds in one call. A geometry of any type not matched above raises a
          // MatchError.
          aoEnvelope.putCoords(env.getXMin, env.getYMin, env.getXMax, env.getYMax)
          aoEnvelope
      }
    }
  }
}
