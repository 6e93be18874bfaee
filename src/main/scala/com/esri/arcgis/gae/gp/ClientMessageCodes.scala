package com.esri.arcgis.gae.gp

import java.util.ResourceBundle

import com.esri.arcgis.gae.l10n.{LocalizableException, LocalizableMessage}

import scala.collection.JavaConversions._

object ClientMessageCodes {

  /**
   * Read once on first use; every property value must parse as an Int, or toInt throws and the
   * lookup fails.
   */
  private lazy val keyToCodeMap: Map[String, Int] = {
    val resources = ResourceBundle.getBundle("com.esri.arcgis.gae.message_codes")
    resources.getKeys.map { key =>
      (key, resources.getString(key).toInt)
    }.toMap
  }

  /**
    * Gets the client message code for ags client.
    * Codes are defined in message_codes.properties file.
    * @param message "client" message
    * @return message code if message defines an error code
    */
  def getCode(message: LocalizableMessage): Option[Int] = {
    // Key is the bundle base name, a dot, then the resource key, e.g. base "a.b" with key "x"
    // gives "a.b.x".
    val resourceKey = message.resourceBundle().getBaseBundleName + "." + message.resourceKey()
    keyToCodeMap.get(resourceKey)
  }

  /**
    * Gets the client message code for ags client.
    * Codes are defined in message_codes.properties file.
    * @param exception "client" exception
    * @return message code if exception defines an error code
    */
  def getCode(exception: LocalizableException): Option[Int] = getCode(exception.localizableMessage())

  /**
    * True if the client message code for ags client is defined.
    * @param exception "client" exception
    */
  def hasCode(exception: LocalizableException): Boolean = getCode(exception).isDefined

}
