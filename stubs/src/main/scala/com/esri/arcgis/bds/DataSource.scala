// Stand-in for the spatiotemporal big data store's data source description (com.esri.arcgis.bds).
package com.esri.arcgis.bds

/** A stored data source: its name, geometry type, schema and metadata properties. */
class DataSource private[bds] (name: String, geometryType: EsriGeometryType, schema: BDSSchema,
                               properties: java.util.Map[String, String]) extends Serializable {
  def getName: String = name

  def getGeometryType: EsriGeometryType = geometryType

  def getSchema: BDSSchema = schema

  /** The metadata properties (e.g. `oidFieldName`, `geometryFieldName`, `startTimeFieldName`). */
  def getProperties: java.util.Map[String, String] = properties
}
