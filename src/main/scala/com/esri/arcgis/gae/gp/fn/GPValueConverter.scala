package com.esri.arcgis.gae.gp.fn

/**
 * Base trait for conversions between GP values and Scala types.
 * Mix in one or both of the subclasses to specialize in conversions for specific parameter types:
 * [[com.esri.arcgis.gae.gp.fn.GPInputValueConverter]]
 * [[com.esri.arcgis.gae.gp.fn.GPOutputValueConverter]]
 */
trait GPValueConverter[T] {
  /**
   * Creates Java GP type(s) and value(s) suitable for presentation to ArcGIS client.
   */
  def createGPTypes(domains: Seq[Domain[T]]): Seq[GPType]

  /**
   * False by default; mixing in the input or output trait is what turns the matching flag on.
   */
  def canWrite: Boolean = false

  def canRead: Boolean = false
}
