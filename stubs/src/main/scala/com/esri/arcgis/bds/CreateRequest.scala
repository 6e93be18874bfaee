// Stand-in for the spatiotemporal big data store's data source creation request (com.esri.arcgis.bds).
package com.esri.arcgis.bds

/** What a new data source is: its name, geometry type, schema and storage settings. */
class CreateRequest private[bds] (val name: String, val geometryType: EsriGeometryType, val schema: BDSSchema,
                                  val numOfShards: Int, val oidFieldName: String, val refreshInterval: Int,
                                  val replicationFactor: Int, val geoShapePrecision: String,
                                  val esriGeoHashes: String) extends Serializable {
  override def toString: String =
    s"CreateRequest(name=$name, geometryType=$geometryType, fields=${schema.getFields.mkString("[", ", ", "]")}, " +
      s"geometryField=${schema.getGeometryField}, startTimeField=${schema.getStartTimeField}, " +
      s"endTimeField=${schema.getEndTimeField}, numOfShards=$numOfShards, oidFieldName=$oidFieldName, " +
      s"refreshInterval=$refreshInterval, replicationFactor=$replicationFactor, geoShapePrecision=$geoShapePrecision, " +
      s"esriGeoHashes=$esriGeoHashes)"
}

/** Builds a [[CreateRequest]]; each setter changes this builder and returns it. */
class CreateRequestBuilder(name: String, geometryType: EsriGeometryType, schema: BDSSchema) {
  private var numOfShards = 1
  private var oidFieldName: String = null
  private var refreshInterval = 1
  private var replicationFactor = 0
  private var geoShapePrecision: String = null
  private var esriGeoHashes: String = null

  def setNumOfShards(n: Int): CreateRequestBuilder = { numOfShards = n; this }

  def setOidFieldName(name: String): CreateRequestBuilder = { oidFieldName = name; this }

  def setRefreshInterval(seconds: Int): CreateRequestBuilder = { refreshInterval = seconds; this }

  def setReplicationFactor(n: Int): CreateRequestBuilder = { replicationFactor = n; this }

  def setGeoShapePrecision(precision: String): CreateRequestBuilder = { geoShapePrecision = precision; this }

  /** The aggregation styles as JSON (see [[json.EsriGeoHashArray]]). */
  def setEsriGeoHashes(json: String): CreateRequestBuilder = { esriGeoHashes = json; this }

  def build(): CreateRequest = new CreateRequest(name, geometryType, schema, numOfShards, oidFieldName, refreshInterval,
    replicationFactor, geoShapePrecision, esriGeoHashes)
}
