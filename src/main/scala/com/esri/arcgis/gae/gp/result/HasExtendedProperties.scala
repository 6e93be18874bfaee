package com.esri.arcgis.gae.gp.result

/**
  * Features and records that offer extended properties.
  */
trait HasExtendedProperties {

  def extendedProperties: ExtendedProperties

}

object HasExtendedProperties {

  /**
    * If the object implements HasExtendedProperties, return the extended properties.
    * @param obj Object that might have extended properties.
    * @return Extended properties.
    */
  def getIfImplements(obj: Any): Option[ExtendedProperties] = {
    obj match {
      // Any other value, including null, fails the type pattern and yields None.
      case hasExtendedProperties: HasExtendedProperties =>
        Some(hasExtendedProperties.extendedProperties)
      case _ =>
        None
    }
  }

}
