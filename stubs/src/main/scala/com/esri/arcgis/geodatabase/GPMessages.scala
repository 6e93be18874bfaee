// Stand-in for the host's GP messages (com.esri.arcgis.geodatabase).
package com.esri.arcgis.geodatabase

/** Where a GP tool reports its messages. */
trait IGPMessages {
  def addMessage(message: String): Unit

  def addWarning(message: String): Unit

  def addError(errorCode: Int, message: String): Unit
}

/** One message of a GP tool run. */
class GPMessage(messageType: Int, description: String) {
  def getDescription(): String = description

  def isError(): Boolean = messageType == GPMessage.Error

  def isWarning(): Boolean = messageType == GPMessage.Warning

  override def toString: String = description
}

/** The message types. */
object GPMessage {
  final val Informative = 0
  final val Warning = 50
  final val Error = 100
}

/** Hands each message to `onMessage` as it comes. */
class GPMessages(onMessage: GPMessage => Unit) extends IGPMessages {
  @volatile private var errored = false

  private def add(message: GPMessage): Unit = {
    errored ||= message.isError()
    onMessage(message)
  }

  override def addMessage(message: String): Unit = add(new GPMessage(GPMessage.Informative, message))

  override def addWarning(message: String): Unit = add(new GPMessage(GPMessage.Warning, message))

  override def addError(errorCode: Int, message: String): Unit = add(new GPMessage(GPMessage.Error, message))

  /** True when an error was reported. */
  def isErrored(): Boolean = errored
}
