// Stand-in for the spatiotemporal big data store's name rules (com.esri.arcgis.bds.util).
package com.esri.arcgis.bds.util

/** Name rules of the store. */
object Validator {
  private val DataSourceName = """[\p{L}\p{N}_][\p{L}\p{N}_\-]{0,254}""".r

  /**
   * A data source name is kept as a folder name: 1 to 255 letters, digits, '_' or '-', not
   * starting with '-'.
   */
  def isValidDataSourceName(name: String): Boolean = name != null && DataSourceName.pattern.matcher(name).matches
}
