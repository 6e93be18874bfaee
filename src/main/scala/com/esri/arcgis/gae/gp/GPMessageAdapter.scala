/*
 * Routes user messages into an IGPMessages sink. Plain strings pass straight through, while
 * localizable messages are first serialized to a JSON object. Errors are always added with code 0.
 */
package com.esri.arcgis.gae.gp

import com.esri.arcgis.gae.UserMessages
import com.esri.arcgis.gae.l10n.LocalizableMessage
import com.esri.arcgis.geodatabase.IGPMessages
import com.esri.arcgis.st.util.HasScope
import org.json4s.DefaultFormats
import org.json4s.jackson.Serialization

class GPMessageAdapter(messages:IGPMessages) extends HasScope[UserMessages] with UserMessages {
  override def info(text:String) = messages.addMessage(text)

  override def warn(text:String) = messages.addWarning(text)

  override def error(text:String) = messages.addError(0, text)

  override def info(message:LocalizableMessage) = messages.addMessage(GPMessageAdapter.messageAsJson(message))

  override def warn(message:LocalizableMessage) = messages.addWarning(GPMessageAdapter.messageAsJson(message))

  override def error(message:LocalizableMessage) = messages.addError(0, GPMessageAdapter.messageAsJson(message))
}

object GPMessageAdapter {
  implicit private val formats = DefaultFormats

  /**
   * messageCode is BD_ followed by the code looked up for the message, or BD_0 when no code is
   * found; for example, code 12 gives BD_12.
   */
  def messageAsJson(message:LocalizableMessage): String = {
    // params maps each argument name to its value's toString, keeping null values as JSON null;
    // the key is left out entirely when there are no arguments.
    if (message.resourceArgs.nonEmpty) {
      Serialization.write(Map(
        "messageCode" -> s"BD_${ClientMessageCodes.getCode(message).getOrElse(0)}",
        "message" -> message.getMessage,
        "params" -> message.resourceArgs.map(x => (x._1,if (x._2 == null) null else x._2.toString))
      ))
    }
    else {
      Serialization.write(Map(
        "messageCode" -> s"BD_${ClientMessageCodes.getCode(message).getOrElse(0)}",
        "message" -> message.getMessage
      ))
    }
  }
}
