// Stand-in for the analytics engine's geometry-from-attributes extractor (com.esri.arcgis.st.AttributeGeometryExtractor).
package com.esri.arcgis.st

import com.esri.arcgis.st.geometry.{Geometry, GeometryFormat}

/**
 * Reads a feature's geometry from the attributes at `indexes`, in `format`.
 */
class AttributeGeometryExtractor(val format: GeometryFormat, val indexes: Array[Int]) extends AttributeExtractor[Geometry] {

  override def extractOrNull(feature: Feature): Geometry = format.parseOrNull(feature.attributes, indexes)
}
