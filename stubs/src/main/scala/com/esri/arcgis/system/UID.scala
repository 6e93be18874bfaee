// Stand-in for the host's UID, name and cancel-tracker types (com.esri.arcgis.system).
package com.esri.arcgis.system

/** A unique identifier, e.g. a "{guid}" string. */
trait IUID {
  def getValue(): AnyRef

  def setValue(value: AnyRef): Unit
}

/** An [[IUID]] that keeps the value it is given. */
class UID extends IUID {
  private var value: AnyRef = _

  override def getValue(): AnyRef = value

  override def setValue(value: AnyRef): Unit = this.value = value
}

/** A name object that identifies another host object. */
trait IName

/** Lets a long-running call notice a cancel request. */
trait ITrackCancel
