// Stand-in for the host's GP messages (com.esri.arcgis.geodatabase).
package com.esri.arcgis.geodatabase

import scala.collection.mutable.ArrayBuffer

/** Where a GP tool reports its messages. */
trait IGPMessages {
  def addMessage(message: String): Unit

  def addWarning(message: String): Unit

  def addError(errorCode: Int, message: String): Unit
}

/** One message of a GP tool run. */
class GPMessage(messageType: Int, errorCode: Int, description: String) {
  def getType(): Int = messageType

  def getErrorCode(): Int = errorCode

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

/** Keeps the messages in order and hands each to `onMessage` as it comes. */
class GPMessages(onMessage: GPMessage => Unit) extends IGPMessages {
  private val messages = ArrayBuffer[GPMessage]()

  def this() = this(_ => ())

  private def add(message: GPMessage): Unit = {
    synchronized(messages += message)
    onMessage(message)
  }

  override def addMessage(message: String): Unit = add(new GPMessage(GPMessage.Informative, 0, message))

  override def addWarning(message: String): Unit = add(new GPMessage(GPMessage.Warning, 0, message))

  override def addError(errorCode: Int, message: String): Unit = add(new GPMessage(GPMessage.Error, errorCode, message))

  def getCount(): Int = synchronized(messages.length)

  def getMessage(index: Int): GPMessage = synchronized(messages(index))

  /** True when an error was reported. */
  def isErrored(): Boolean = synchronized(messages.exists(_.isError()))
}
