/*
 * Turns a JSON context object into a ContextParam whose fields are all optional. fromJson extends
 * json4s default formats with custom serializers for spatial references, envelopes and data store
 * types, then extracts the case class in one step. The data store serializer maps three lowercase
 * strings to and from ManagedDataStore.Type values, and the envelope serializer round-trips
 * through Esri JSON geometry text.
 */
package com.esri.arcgis.gae.gp

import com.esri.arcgis.gae.ags.datastore.managed.ManagedDataStore
import com.esri.arcgis.gae.io.SpatialReferenceSerializer
import com.esri.arcgis.st.geometry.{ImplicitMapGeometryOps, MapEnvelope, MapGeometry, SpatialReference}
import org.json4s.CustomSerializer
import org.json4s.DefaultFormats
import org.json4s.JsonAST._
import org.json4s.jackson.JsonMethods._

// Note: Default JSON4S serializers exist for Scala Options

case class ContextParam(outSR: Option[SpatialReference] = None, processSR: Option[SpatialReference] = None,
  extent: Option[MapEnvelope] = None, dataStore: Option[ManagedDataStore.Type] = None,
  control: Option[Map[String, String]] = None, defaultAggregationStyles: Option[Boolean] = None)

object ContextParam {

  def fromJson(json: String): ContextParam = {
    // extract finds these serializers through the implicit Formats, so they must be added here
    // before extraction.
    implicit val defaults = DefaultFormats +
      new SpatialReferenceSerializer +
      mapEnvelopeSerializer +
      dataStoreTypeSerializer
    parse(json).extract[ContextParam]
  }

  private[gp] object dataStoreTypeSerializer extends CustomSerializer[ManagedDataStore.Type](_ => (
    {
      // Only these three exact lowercase strings match; other casing matches no case.
      case JString("spatiotemporal") => ManagedDataStore.Type.Spatiotemporal
      case JString("relational") => ManagedDataStore.Type.Relational
      case JString("void") => ManagedDataStore.Type.Void
    },
    {
      case ManagedDataStore.Type.Spatiotemporal => JString("spatiotemporal")
      case ManagedDataStore.Type.Relational => JString("relational")
      case ManagedDataStore.Type.Void => JString("void")
    }
  ))

  private[gp] object mapEnvelopeSerializer extends CustomSerializer[MapEnvelope](_ => (
    {
      // Any JSON value is rendered back to compact text so MapGeometry.fromEsriJson can parse it.
      case jv =>
        // Any geometry that is not an envelope yields null
        MapGeometry.fromEsriJson(compact(render(jv))) match {
          case MapEnvelope(env, sref) => MapEnvelope(env, sref)
          case _ => null
        }
    },
    {
      // Any MapGeometry is written by parsing its Esri JSON text back into a JValue.
      case mge: MapGeometry => parse(mge.toEsriJson)
    }
    ))

}
