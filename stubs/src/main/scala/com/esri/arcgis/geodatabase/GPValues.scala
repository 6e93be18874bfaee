// Stand-in for the host's GP value-model interfaces (com.esri.arcgis.geodatabase).
package com.esri.arcgis.geodatabase

/** A GP value: empty until set, with a text form. */
trait IGPValue {
  def isEmpty(): Boolean

  /** The value as text; "" when empty. */
  def getAsText(): String

  /** Sets the value from its text form. */
  def setAsText(text: String): Unit
}

/** The data type of a GP parameter. */
trait IGPDataType

/** The domain (allowed values) of a GP parameter. */
trait IGPDomain

/** The name of a GP tool. */
trait IGPName {
  def getName(): String
}

/** An enumeration of GP tool names: next() gives null at the end, reset() starts over. */
trait IEnumGPName {
  def next(): IGPName

  def reset(): Unit
}

/** A GP value named by a path; "" while unset. */
class GPPathValue extends IGPValue {
  protected var path: String = _

  override def isEmpty(): Boolean = path == null || path.isEmpty

  override def getAsText(): String = if (path == null) "" else path

  override def setAsText(text: String): Unit = path = text
}

/** The workspace (e.g. a scratch geodatabase) named by a path. */
class DEWorkspace extends GPPathValue {
  def getPath(): String = path
}
