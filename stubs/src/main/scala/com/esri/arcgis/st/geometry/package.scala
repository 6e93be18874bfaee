// Stand-in for the analytics engine's geometry package (com.esri.arcgis.st.geometry): names over esri-geometry-api.
package com.esri.arcgis.st

import com.esri.core.{geometry => core}
import org.json4s.{CustomSerializer, JString}
import org.json4s.jackson.JsonMethods.{compact, parse, render}

/** Geometry types of the engine: the esri-geometry-api types, with factories and ops. */
package object geometry {

  type Geometry = core.Geometry
  type GeometryType = core.Geometry.Type
  type SpatialReference = core.SpatialReference
  type Envelope = core.Envelope
  type Envelope2D = core.Envelope2D
  type MapGeometry = core.MapGeometry
  type Point2D = core.Point2D

  /** Geometry helpers. */
  object Geometry {
    def isNullOrEmpty(geometry: Geometry): Boolean = (geometry eq null) || geometry.isEmpty

    /** Reads a geometry from shape bytes. */
    def fromEsriShape(bytes: Array[Byte]): Geometry =
      if (bytes eq null) null
      else core.OperatorImportFromESRIShape.local().execute(0, core.Geometry.Type.Unknown, java.nio.ByteBuffer.wrap(bytes))
  }

  /** The geometry types and their names and codes. */
  object GeometryType {
    val Unknown: GeometryType = core.Geometry.Type.Unknown
    val Point: GeometryType = core.Geometry.Type.Point
    val MultiPoint: GeometryType = core.Geometry.Type.MultiPoint
    val Polyline: GeometryType = core.Geometry.Type.Polyline
    val Polygon: GeometryType = core.Geometry.Type.Polygon
    val Envelope: GeometryType = core.Geometry.Type.Envelope

    /** 0 for points, 1 for lines, 2 for areas. */
    def dimension(t: GeometryType): Int = core.Geometry.getDimensionFromType(t.value())

    /** `esriGeometryPoint` style name to type; `Unknown` for any other name. */
    def fromEsriType(esriType: String): GeometryType = esriType match {
      case "esriGeometryPoint" => Point
      case "esriGeometryMultipoint" => MultiPoint
      case "esriGeometryPolyline" => Polyline
      case "esriGeometryPolygon" => Polygon
      case "esriGeometryEnvelope" => Envelope
      case _ => Unknown
    }

    /** `esriGeometryType` code (1 point, 2 multipoint, 3 polyline, 4 polygon, 5 envelope) to type. */
    def fromEsriType(esriType: Int): GeometryType = esriType match {
      case 1 => Point
      case 2 => MultiPoint
      case 3 => Polyline
      case 4 => Polygon
      case 5 => Envelope
      case _ => Unknown
    }

    def toEsriTypeString(t: GeometryType): String = t match {
      case core.Geometry.Type.Point => "esriGeometryPoint"
      case core.Geometry.Type.MultiPoint => "esriGeometryMultipoint"
      case core.Geometry.Type.Polyline | core.Geometry.Type.Line => "esriGeometryPolyline"
      case core.Geometry.Type.Polygon => "esriGeometryPolygon"
      case core.Geometry.Type.Envelope => "esriGeometryEnvelope"
      case _ => "esriGeometryNull"
    }

    def toEsriTypeOrdinal(t: GeometryType): Int = t match {
      case core.Geometry.Type.Point => 1
      case core.Geometry.Type.MultiPoint => 2
      case core.Geometry.Type.Polyline | core.Geometry.Type.Line => 3
      case core.Geometry.Type.Polygon => 4
      case core.Geometry.Type.Envelope => 5
      case _ => 0
    }
  }

  /** Spatial reference factories. */
  object SpatialReference {
    def apply(wkid: Int): SpatialReference = core.SpatialReference.create(wkid)
    /** A spatial reference from its WKT text, or from its wkid written as text. */
    def apply(text: String): SpatialReference =
      if (text.nonEmpty && text.forall(_.isDigit)) core.SpatialReference.create(text.toInt) else core.SpatialReference.create(text)
    def fromJson(json: String): SpatialReference = core.SpatialReference.fromJson(json)
  }

  /** Envelope factories. */
  object Envelope {
    def apply(): Envelope = new core.Envelope()
    def apply(xmin: Double, ymin: Double, xmax: Double, ymax: Double): Envelope = new core.Envelope(xmin, ymin, xmax, ymax)
  }

  /** Envelope2D factories. */
  object Envelope2D {
    def apply(): Envelope2D = new core.Envelope2D()
    def apply(xmin: Double, ymin: Double, xmax: Double, ymax: Double): Envelope2D = new core.Envelope2D(xmin, ymin, xmax, ymax)
  }

  /** Point2D factory. */
  object Point2D {
    def apply(x: Double, y: Double): Point2D = new core.Point2D(x, y)
  }

  /** MapGeometry factories and its json4s serializer (JSON). */
  object MapGeometry {
    def apply(geometry: Geometry, sref: SpatialReference): MapGeometry = new core.MapGeometry(geometry, sref)

    def fromEsriJson(json: String): MapGeometry = core.OperatorImportFromJson.local().execute(core.Geometry.Type.Unknown, json)

    val jsonSerializer: CustomSerializer[MapGeometry] = new CustomSerializer[MapGeometry](_ => (
      { case jv => fromEsriJson(compact(render(jv))) },
      { case mg: core.MapGeometry => parse(new ImplicitMapGeometryOps(mg).toEsriJson) }
    ))
  }

  implicit class ImplicitSpatialReferenceOps(val sref: SpatialReference) extends AnyVal {
    def isGCS: Boolean = SpatialReferences.isGCS(sref)
    def isGeographic: Boolean = isGCS
    def isProjected: Boolean = SpatialReferences.isProjected(sref)
    def isPannable: Boolean = SpatialReferences.isPannable(sref)
    def getLatestID: Int = SpatialReferences.latestID(sref)
    def getPannableExtent: Envelope2D = SpatialReferences.pannableExtent(sref)
    def getValidCoordinateRange: Envelope2D = SpatialReferences.validCoordinateRange(sref)
    def getFullWorldExtent: Envelope2D = SpatialReferences.fullWorldExtent(sref)
  }

  implicit class ImplicitEnvelope2DOps(val env: Envelope2D) extends AnyVal {
    def toEnvelope: Envelope = new core.Envelope(env)
  }

  implicit class ImplicitGeometryOps(val geometry: Geometry) extends AnyVal {
    /** The geometry's extent. */
    def envelope: Envelope = {
      val env = new core.Envelope()
      geometry.queryEnvelope(env)
      env
    }

    def toEsriJson: String = core.OperatorExportToJson.local().execute(null, geometry)
  }

  implicit class ImplicitMapGeometryOps(val mapGeometry: MapGeometry) extends AnyVal {
    def toEsriJson: String =
      core.OperatorExportToJson.local().execute(mapGeometry.getSpatialReference, mapGeometry.getGeometry)

    /** The geometry in `sref`; unchanged when either reference is missing or both are the same. */
    def project(sref: SpatialReference): MapGeometry = {
      val from = mapGeometry.getSpatialReference
      if ((sref eq null) || (from eq null)) mapGeometry
      else new core.MapGeometry(Projection.project(mapGeometry.getGeometry, from, sref), sref)
    }
  }
}
