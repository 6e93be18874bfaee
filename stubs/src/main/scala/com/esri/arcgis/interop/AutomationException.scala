// Stand-in for the host's automation error (com.esri.arcgis.interop).
package com.esri.arcgis.interop

/** Raised by a host object when a call cannot be carried out. */
class AutomationException(message: String, cause: Throwable) extends java.io.IOException(message, cause) {
  def this(message: String) = this(message, null)
}
