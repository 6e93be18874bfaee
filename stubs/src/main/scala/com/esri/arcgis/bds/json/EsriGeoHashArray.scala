// Stand-in for the spatiotemporal big data store's aggregation style list (com.esri.arcgis.bds.json).
package com.esri.arcgis.bds.json

import com.esri.arcgis.bds.EsriGeoHash
import org.json4s.DefaultFormats
import org.json4s.jackson.Serialization

/** A list of aggregation styles, written as a JSON array of `{style, wkid, levels}`. */
case class EsriGeoHashArray(styles: Array[EsriGeoHash]) {
  def toJson: String = Serialization.write(styles.toList)(DefaultFormats)
}
