// Stand-in for the analytics engine's attribute extractor (com.esri.arcgis.st.AttributeExtractor).
package com.esri.arcgis.st

/** Reads a value (a geometry, a time) out of a feature's attributes; null when it cannot. */
trait AttributeExtractor[T] extends Serializable {
  def extractOrNull(feature: Feature): T
}
