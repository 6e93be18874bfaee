// Stand-in for the host's object release helper (com.esri.arcgis.interop).
package com.esri.arcgis.interop

/** Releases host objects; the stand-in's objects are plain JVM objects, so there is nothing to free. */
object Cleaner {
  def release(o: Any): Unit = ()
}
