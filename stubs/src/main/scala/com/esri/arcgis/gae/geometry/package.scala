// Stand-in for the analytics engine's geometry names under com.esri.arcgis.gae.geometry (the st.geometry types).
package com.esri.arcgis.gae

import com.esri.arcgis.st.{geometry => stg}

/** The st.geometry types under their gae names. */
package object geometry {
  type GeometryType = stg.GeometryType
  val GeometryType: stg.GeometryType.type = stg.GeometryType

  type SpatialReference = stg.SpatialReference
  val SpatialReference: stg.SpatialReference.type = stg.SpatialReference

  type Envelope = stg.Envelope
  val Envelope: stg.Envelope.type = stg.Envelope

  type MapGeometry = stg.MapGeometry
  val MapGeometry: stg.MapGeometry.type = stg.MapGeometry

  type ImplicitEnvelope2DOps = stg.ImplicitEnvelope2DOps
  implicit def ImplicitEnvelope2DOps(env: stg.Envelope2D): stg.ImplicitEnvelope2DOps = new stg.ImplicitEnvelope2DOps(env)
}
