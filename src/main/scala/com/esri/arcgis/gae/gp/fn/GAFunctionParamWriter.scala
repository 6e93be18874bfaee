/*
 * Writes an output parameter's value; GAFunctionArgs.update forwards here.
 */
package com.esri.arcgis.gae.gp.fn

trait GAFunctionParamWriter {
  def writeParam[T](param: OutputParam[T], value: T): Unit
}
