/*
 * Converts between this library's Envelope and the ArcObjects GPEnvelope, using the AOTypeConvert
 * helpers toJava and toArcObjects for the geometry itself.
 */
package com.esri.arcgis.gae.gp.adapt.param

import com.esri.arcgis.gae.gp.fn.Domain
import com.esri.arcgis.gae.gp.util.AOTypeConvert._
import com.esri.arcgis.geoprocessing.{GPEnvelope, GPEnvelopeType}
import com.esri.arcgis.st.geometry.Envelope

/** Provides conversion between Envelope and the arcobjects Envelope. */
class EnvelopeConverter extends SimpleGPValueConverter[Envelope, GPEnvelope] {

  override protected def createGPType(domains: Seq[Domain[Envelope]]) =
    (new GPEnvelopeType, new GPEnvelope, None)

  override protected def readGPValue(gpValue: GPEnvelope) = toJava(gpValue.getExtent)

  override protected def writeGPValue(gpValue: GPEnvelope, value: Envelope): Unit =
    // The result of toArcObjects is cast to the ArcObjects Envelope that setExtentByRef takes.
    gpValue.setExtentByRef(toArcObjects(value).asInstanceOf[com.esri.arcgis.geometry.Envelope])
}
