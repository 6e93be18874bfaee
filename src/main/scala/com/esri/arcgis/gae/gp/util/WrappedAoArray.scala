package com.esri.arcgis.gae.gp.util

import com.esri.arcgis.system.IArray

/**
 * A read-only sequence view of a host array; elements are read on access, in the array's order.
 */
class WrappedAoArray[T](aoArray: IArray) extends IndexedSeq[T] {
  override def length: Int = aoArray.getCount

  override def apply(index: Int): T = aoArray.getElement(index).asInstanceOf[T]
}
