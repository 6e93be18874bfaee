package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.gp.GPAdapterContext
import com.esri.arcgis.geodatabase.IGPValue

/**
 * Conversion specialization for inputs.
 */
trait GPInputValueConverter[T] extends GPValueConverter[T] {
  /**
   * Creates Scala object from GP value(s).
   */
  def read(ctx: GPAdapterContext, gpValues: Seq[IGPValue]): Option[T]

  /**
   * Mixing in this trait is what marks a converter as readable.
   */
  override def canRead: Boolean = true
}
