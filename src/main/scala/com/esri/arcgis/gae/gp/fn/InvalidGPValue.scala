/*
 * Exception that keeps an IGPValue alongside the Throwable passed to Exception as its chained
 * cause.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.geodatabase.IGPValue

case class InvalidGPValue(gpValue: IGPValue, cause: Throwable) extends Exception(cause)
