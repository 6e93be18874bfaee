// Stand-in for the GP server's log message code (com.esri.arcgis.discovery.logging).
package com.esri.arcgis.discovery.logging

/** A coded log message: its number and its text. */
trait LogCode {
  def value: Int
  def message: String
}
