// Stand-in for the analytics engine's envelope with a spatial reference (com.esri.arcgis.st.geometry.MapEnvelope).
package com.esri.arcgis.st.geometry

import com.esri.core.{geometry => core}

/** An envelope with its spatial reference. */
class MapEnvelope(envelope: Envelope, sref: SpatialReference) extends core.MapGeometry(envelope, sref)

/** Builds a MapEnvelope; matches any MapGeometry whose geometry is an envelope. */
object MapEnvelope {
  def apply(envelope: Envelope, sref: SpatialReference): MapEnvelope = new MapEnvelope(envelope, sref)

  def unapply(mapGeometry: MapGeometry): Option[(Envelope, SpatialReference)] = mapGeometry match {
    case null => None
    case mg => mg.getGeometry match {
      case env: core.Envelope => Some((env, mg.getSpatialReference))
      case _ => None
    }
  }
}
