// Stand-in for the spatiotemporal big data store's defaults and shard rule (com.esri.arcgis.bds).
package com.esri.arcgis.bds

/**
 * An aggregation style kept with a data source: a kind of bin (`geohash`, `square`, `hexagon`),
 * the spatial reference of the bins and the number of levels.
 */
case class EsriGeoHash(style: String, wkid: Int, levels: Int)

/** Default settings of new data sources. */
object Defaults {
  /** No rolling indexes: one data source is one index. */
  val DEFAULT_ROLLING_INDEX_STRATEGY: String = "none"

  /** Geohash bins in WGS 84, 12 levels. */
  val DEFAULT_GEOHASH_4326_12: EsriGeoHash = EsriGeoHash("geohash", 4326, 12)

  /** Square and hexagon bins in Web Mercator. */
  def DEFAULT_ESRI_GEO_HASHES_ARRAY: Array[EsriGeoHash] =
    Array(EsriGeoHash("square", 3857, 20), EsriGeoHash("hexagon", 3857, 20))
}

/** Sizing of new data sources. */
object MetadataUtils {
  /** One shard per store node (at least one) when indexes do not roll. */
  def calculateNumberOfShards(numNodes: Int, rollingIndexStrategy: String): Int = math.max(1, numNodes)
}
