/*
 * Default column names for the object ID, start, end and instant times, and geometry.
 */
package com.esri.arcgis.gae.ags.datastore.managed

/**
 * Defaults field names
 */
object FieldNameDefaults {
  def ObjectID = "OBJECTID"
  def StartTime = "START_DATETIME"
  def EndTime = "END_DATETIME"
  def Time = "INSTANT_DATETIME"
  def Geometry = "SHAPE"
}
