// Stand-in for the host's object array (com.esri.arcgis.system).
package com.esri.arcgis.system

import scala.collection.mutable.ArrayBuffer

/** An ordered list of host objects. */
trait IArray {
  def add(o: Any): Unit

  def getCount(): Int

  def getElement(index: Int): AnyRef
}

/** An [[IArray]] keeping its elements in insertion order. */
class Array extends IArray {
  private val elements = ArrayBuffer[AnyRef]()

  override def add(o: Any): Unit = elements += o.asInstanceOf[AnyRef]

  override def getCount(): Int = elements.length

  override def getElement(index: Int): AnyRef = elements(index)
}
