// Stand-in for the host's property set (com.esri.arcgis.system).
package com.esri.arcgis.system

import scala.collection.mutable

/** A set of named values. */
trait IPropertySet {
  def setProperty(name: String, value: AnyRef): Unit

  /**
   * Puts a String[] of the names in names(0) and an Object[] of the values, in the same order, in
   * values(0).
   */
  def getAllProperties(names: scala.Array[AnyRef], values: scala.Array[AnyRef]): Unit
}

/** An [[IPropertySet]] keeping its properties in the order they were first set. */
class PropertySet extends IPropertySet {
  private val properties = mutable.LinkedHashMap[String, AnyRef]()

  override def setProperty(name: String, value: AnyRef): Unit = properties(name) = value

  override def getAllProperties(names: scala.Array[AnyRef], values: scala.Array[AnyRef]): Unit = {
    names(0) = properties.keys.toArray[String]
    values(0) = properties.values.toArray[AnyRef]
  }
}
