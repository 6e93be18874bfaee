/*
 * Converts between a geometry Envelope and a geoprocessing GPEnvelope by supplying a new GP type
 * and empty value for the base converter, then translating extents in each direction through
 * AOTypeConvert.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.gp.util.AOTypeConvert
import com.esri.arcgis.geoprocessing.{GPEnvelope, GPEnvelopeType}
import com.esri.arcgis.st.geometry.Envelope

class EnvelopeConverter extends SimpleGPValueConverter[Envelope, GPEnvelope] {
  /**
   * No domain is applied; the third element is None whatever domains are passed in.
   */
  override protected def createGPType(domains: Seq[Domain[Envelope]]): (GPEnvelopeType, GPEnvelope, None.type) = {
    (new GPEnvelopeType, new GPEnvelope, None)
  }
  /**
   * Blank input reads as None in the base read, and conversion errors become InvalidGPValue.
   */
  override protected def readGPValue(gpValue: GPEnvelope): Envelope = {
    AOTypeConvert.toJava(gpValue.getExtent)
  }
  override protected def writeGPValue(gpValue: GPEnvelope, value: Envelope): Unit = {
    gpValue.setExtentByRef(AOTypeConvert.toArcObjects(value))
  }
}
