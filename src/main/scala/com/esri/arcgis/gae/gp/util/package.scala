/*
 * Implicit helpers that convert between Scala collections and ArcObjects types. Scala sequences
 * fill an IArray, while an IArray or a next/reset enumerator is read back as a Scala sequence. A
 * property set becomes a Map, and trackArcObjects releases every tracked object through Cleaner
 * once its block returns or throws.
 */
package com.esri.arcgis.gae.gp

import com.esri.arcgis.geometry.ISpatialReference
import com.esri.arcgis.geoprocessing.IGPEnvironmentManager
import com.esri.arcgis.interop.Cleaner
import com.esri.arcgis.system.{Array => AoArray, IArray, IPropertySet}
import com.esri.arcgis.st.geometry.SpatialReference

import scala.collection.mutable.ListBuffer

package object util {

  /**
   * Structural type, so next and reset are called by reflection on any enumerator that has them.
   */
  type AoEnumLike[T] = AnyRef {
    def next(): T
    def reset(): Unit
  }

  implicit def srefToAOSref(sref: SpatialReference): ISpatialReference = AOTypeConvert.toArcObjects(sref)

  implicit class SeqAoConvertOps(seq: TraversableOnce[Any]) {
    /**
     * Elements are added in traversal order, and the same array instance is returned, so callers
     * may pass in an array to fill.
     */
    def toAoArray[T <: IArray](array: T = new AoArray().asInstanceOf[T]): T = {
      seq.foreach(array.add)
      array
    }
  }

  implicit class AoArrayOps(aoArray: IArray) {
    def asSeq[T]: WrappedAoArray[T] = new WrappedAoArray[T](aoArray)
  }

  implicit class AoEnumLikeOps[T](enum: AoEnumLike[T]) {
    def asSeq: Seq[T] = {
      // Resetting first starts from the first element whatever the earlier position, and the final
      // reset leaves the enumerator reusable; a null from next ends the loop.
      enum.reset()
      val buffer = collection.mutable.ArrayBuffer[T]()
      var element = enum.next()
      while (element != null) {
        buffer += element
        element = enum.next()
      }
      enum.reset()
      buffer
    }
  }

  implicit class PropertySetOps(aoPropertySet: IPropertySet) {
    def getAllProperties(): Map[String, AnyRef] = {
      // One-element arrays act as out-parameters that receive the keys array and the values array.
      val keysRef = new scala.Array[AnyRef](1)
      val valuesRef = new scala.Array[AnyRef](1)
      aoPropertySet.getAllProperties(keysRef, valuesRef)
      // Zipping pairs keys with values by position, and toMap keeps the last value for a repeated
      // key.
      val keys = keysRef.head.asInstanceOf[scala.Array[String]].toSeq
      val values = valuesRef.head.asInstanceOf[scala.Array[AnyRef]].toSeq
      (keys zip values).toMap
    }
  }

  implicit def gpEnvironmentOps(environment: IGPEnvironmentManager): GPEnvironmentOps = new GPEnvironmentOps(environment)

  /* Use to track and auto-release ArcObjects used in a block.
   * CAUTION: Do NOT use with 'lazy val' or anywhere deferred execution is used as releaseTracked() will release lazy
   * objects before they get a chance to be evaluated.
   * Example -
   *    trackArcObjects {
   *      tracker =>
   *        val editor = tracker.track(new Editor())
   *        ...
   *    }
   */
  def trackArcObjects[R](block: ArcObjectsTracker => R): R = {
    val tracker = new ArcObjectsTracker
    // Release runs in finally, so tracked objects are freed even when the block throws.
    try {
      block(tracker)
    } finally {
      tracker.releaseTracked()
    }
  }

  class ArcObjectsTracker() {
    private val arcObjects: ListBuffer[AnyRef] = ListBuffer[AnyRef]()

    def track[T <: AnyRef](o: T): T = {
      arcObjects += o
      o
    }

    private[util] def releaseTracked(): Unit = arcObjects.foreach(Cleaner.release)
  }

}
