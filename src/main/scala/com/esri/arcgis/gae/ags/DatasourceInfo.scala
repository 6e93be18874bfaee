/*
 * Groups a service definition, kept as raw JSON, with a database path and table name.
 */
package com.esri.arcgis.gae.ags

import org.json4s.JsonAST.JValue

case class DatasourceInfo(
    serviceDefinition: JValue,
    databasePath: String,
    tableName: String
)
