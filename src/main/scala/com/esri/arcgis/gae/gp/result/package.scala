/*
 * Supplies one implicit json4s Formats, the defaults plus spatial reference and geometry
 * serializers.
 */
package com.esri.arcgis.gae.gp

import com.esri.arcgis.gae.io.{MapGeometrySerializer, SpatialReferenceSerializer}
import org.json4s.DefaultFormats

package object result {

  implicit val formats = DefaultFormats + new SpatialReferenceSerializer + new MapGeometrySerializer
}
