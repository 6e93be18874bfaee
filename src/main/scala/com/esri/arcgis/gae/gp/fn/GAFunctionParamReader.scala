/*
 * Supplies an input parameter's value, or None when there is no value.
 */
package com.esri.arcgis.gae.gp.fn

trait GAFunctionParamReader {
  def readParam[T](param: InputParam[T]): Option[T]
}
