/*
 * Lets a value expose its DrawingInfo, and getIfImplements returns it as Some, or None for any
 * other object.
 */
package com.esri.arcgis.gae.gp.renderer

trait HasDrawingInfo {
  def drawingInfo: DrawingInfo
}

object HasDrawingInfo {

  def getIfImplements(obj: Any): Option[DrawingInfo] = {
    obj match {
      case x: HasDrawingInfo => Some(x.drawingInfo)
      case _ => None
    }
  }

}
