package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.gp.GPAdapterContext
import com.esri.arcgis.geodatabase.IGPValue

/**
 * Conversion specialization for outputs.
 */
trait GPOutputValueConverter[T] extends GPValueConverter[T] {
  /**
   * Updates GP value(s) from Scala object.
   */
  def write(ctx: GPAdapterContext, gpValues: Seq[IGPValue], value: T): Unit

  /**
   * Defaults to false; none of these converters override it.
   */
  def writeHasSideEffects: Boolean = false

  override def canWrite: Boolean = true
}
