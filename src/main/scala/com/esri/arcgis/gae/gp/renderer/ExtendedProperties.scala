/*
 * Holds item properties and optional drawing info, rendering both as JSON text or a json4s tree.
 */
package com.esri.arcgis.gae.gp.renderer

import org.json4s.jackson.Serialization
import org.json4s.{DefaultFormats, Extraction}

case class ExtendedProperties(portalItemProperties: PortalItemProperties,
                              drawingInfo: Option[DrawingInfo]) {

  /**
   * Implicit for both writers, so colors use ColorSerializer.
   */
  private implicit val formats = DefaultFormats + new Color.ColorSerializer

  def toJson: String = Serialization.write[ExtendedProperties](this)

  def toJValue = Extraction.decompose(this)
}
