/*
 * Marks types carrying extended properties and extracts them from arbitrary values.
 */
package com.esri.arcgis.gae.gp.renderer

trait HasExtendedProperties {
  def extendedProperties: ExtendedProperties
}

object HasExtendedProperties {
  def getIfImplements(obj: Any): Option[ExtendedProperties] = {
    if (obj.isInstanceOf[HasExtendedProperties]) {
      return Some(obj.asInstanceOf[HasExtendedProperties].extendedProperties)
    }
    // Non-implementers, including null, yield None.
    None
  }
}
