/*
 * Models a data item parsed from JSON and can return a copy whose info has its prefixed, encrypted
 * field values decrypted.
 */
package com.esri.arcgis.gae.ags

import org.json4s.{DefaultFormats, jvalue2extractable, string2JsonInput}

import org.json4s.JsonAST.JValue
import org.json4s.jackson.JsonMethods._

case class DataItem(id: String, path: String, `type`: DataItemType, clientPath: Option[String] = None,
                    provider: Option[String] = None, info: Option[JValue] = None) {

  def decrypt(cryptographer: Cryptographer): DataItem = {
    // Without info the same instance is returned and no copy is made.
    if (info.isDefined) copy(info = Some(cryptographer.decryptFieldsWithPrefix(info.get))) else this
  }

}

object DataItem {

  def fromJson(jsonString: String): DataItem = {
    // The DataItemType serializer is added here because extracting the type field needs it.
    implicit val formats = DefaultFormats + DataItemType.JsonSerializer
    parse(jsonString).extract[DataItem]
  }

}
