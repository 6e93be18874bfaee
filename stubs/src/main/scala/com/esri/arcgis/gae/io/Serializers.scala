// Stand-in for the analytics engine's json4s serializers of geometry and time values (com.esri.arcgis.gae.io).
package com.esri.arcgis.gae.io

import com.esri.arcgis.st.geometry.{Geometry, MapGeometry}
import com.esri.arcgis.st.time.TimeReference
import com.esri.core.geometry.{OperatorExportToJson, OperatorImportFromJson, SpatialReference}
import org.json4s.JsonAST.{JInt, JObject, JString}
import org.json4s.jackson.JsonMethods.{compact, parse, render}
import org.json4s.CustomSerializer

/**
 * A spatial reference as JSON: `{"wkid": 4326}` (with `latestWkid` when it differs), or
 * `{"wkt": "..."}` for one without a well-known id.
 */
class SpatialReferenceSerializer extends CustomSerializer[SpatialReference](_ => (
  {
    case obj: JObject =>
      (obj \ "wkid", obj \ "latestWkid", obj \ "wkt") match {
        case (JInt(id), _, _) => SpatialReference.create(id.toInt)
        case (_, JInt(id), _) => SpatialReference.create(id.toInt)
        case (_, _, JString(wkt)) => SpatialReference.create(wkt)
        case _ => throw new IllegalArgumentException(s"Not a spatial reference: ${compact(render(obj))}")
      }
    case JInt(id) => SpatialReference.create(id.toInt)
    case JString(json) => SpatialReference.fromJson(json)
  },
  {
    case sref: SpatialReference =>
      if (sref.getID > 0) {
        val latest = sref.getLatestID
        if (latest > 0 && latest != sref.getID) JObject("wkid" -> JInt(sref.getID), "latestWkid" -> JInt(latest))
        else JObject("wkid" -> JInt(sref.getID))
      } else JObject("wkt" -> JString(sref.getText))
  }
))

/** A geometry with its spatial reference as JSON (`{"x": .., "y": .., "spatialReference": ..}`). */
class MapGeometrySerializer extends CustomSerializer[MapGeometry](_ => (
  {
    case jv: JObject => OperatorImportFromJson.local().execute(com.esri.core.geometry.Geometry.Type.Unknown, compact(render(jv)))
  },
  {
    case mg: MapGeometry =>
      parse(OperatorExportToJson.local().execute(mg.getSpatialReference, mg.getGeometry))
  }
))

/** A geometry as JSON, without spatial reference. */
class GeometrySerializer extends CustomSerializer[Geometry](_ => (
  {
    case jv: JObject =>
      OperatorImportFromJson.local().execute(com.esri.core.geometry.Geometry.Type.Unknown, compact(render(jv))).getGeometry
  },
  {
    case g: Geometry => parse(OperatorExportToJson.local().execute(null, g))
  }
))

/** A time reference as `{"timeZone": "<zone id>"}`. */
class TimeReferenceSerializer extends CustomSerializer[TimeReference](_ => (
  {
    case obj: JObject if (obj \ "timeZone").isInstanceOf[JString] =>
      TimeReference((obj \ "timeZone").asInstanceOf[JString].s)
    case JString(zone) => TimeReference(zone)
  },
  {
    case tr: TimeReference => JObject("timeZone" -> JString(tr.timeZone))
  }
))
