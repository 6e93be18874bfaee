/*
 * Implements the dataspace operations against admin REST endpoints, posting through the server
 * client and decrypting returned items with the cryptographer. Manifest reads, writes and hint
 * downloads first resolve the locator to an item path through getItem. If no item is found, reads
 * return None and writes do nothing.
 */
package com.esri.arcgis.gae.ags

import com.esri.arcgis.gae.ags.RestUtil.FormPlainTextFileEntity
import com.esri.arcgis.gae.ags.datastore.manifest.gen.ManifestHints
import org.json4s.JsonAST.{JBool, JValue}
import org.json4s.jackson.Serialization
import org.json4s.{DefaultFormats, Formats}

import scala.util.Try

class RestDataspaceClient(serverClient: BaseTrustedServerRestClient, cryptographer: Cryptographer) extends DataspaceClient {

  import serverClient.{formats => _, _}
  /**
   * Hiding the server client's formats in the import leaves this one, with the DataItemType
   * serializer added, as the implicit used for extraction.
   */
  implicit private val formats: Formats = DefaultFormats + DataItemType.JsonSerializer

  /**
   * @param itemTypes             Data item types to filter the results.
   * @param id                    ID of a data item to search for.
   * @param managed               Keep only items whose isManaged flag matches.
   */
  override def findItems(
    itemTypes: Option[Seq[DataItemType]],
    managed: Option[Boolean],
    id: Option[String]
  ): Seq[DataItem] = {
    val params = Map(
      "types" -> itemTypes.map(_.map(_.typeString).mkString(",")).orNull,
      "id" -> id.orNull,
      "managed" -> managed.map(_.toString).orNull
    )
    val result = post(s"$adminUrl/data/findItems", params)
    (result \ "items").extract[Seq[DataItem]].filter { item =>
      // The server's results are filtered again here. For managed = Some(true), an item passes
      // only if its info has an isManaged field equal to JBool(true), so items without info are
      // dropped.
      itemTypes.map(_.contains(item.`type`)).getOrElse(true) &&
        managed.map(m => item.info.flatMap(_.findField(_._1 == "isManaged").map(_._2)) == Some(JBool(m))).getOrElse(true) &&
        id.map(_ == item.id).getOrElse(true)
    }.map(_.decrypt(cryptographer))
  }

  override def getItem(locator: DataItemLocator): Option[DataItem] = {
    locator match {
      case DataItemIdLocator(id) =>
        findItems(id = Some(id)).headOption
      case DataItemPathLocator(path) =>
        // A failure in the request or in extraction gives None instead of an exception.
        Try(post(s"${adminUrl}/data/items$path", Map.empty).extract[DataItem]).toOption.map(_.decrypt(cryptographer))
    }
  }

  override def getItemManifest(
    locator: DataItemLocator
  ): Option[JValue] = {
    getItemPath(locator).flatMap { path =>
      val url = s"${adminUrl}/data/items$path/manifest"
      Try {
        post(url, Map.empty[String,String])
      }.toOption
    }
  }

  override def setItemManifest(
    locator: DataItemLocator,
    json: JValue
  ): Unit = {
    getItemPath(locator).foreach { path =>
      val url = s"$adminUrl/data/items$path/manifest/update"
      val entity = FormPlainTextFileEntity("manifest", "manifest.json",
        Serialization.write(json))
      postRaw(url, Seq(entity))
    }
  }

  override def getItemManifestHints(
    locator: DataItemLocator
  ): Option[ManifestHints] = {
    getItemPath(locator).flatMap { path =>
      val url = s"${adminUrl}/data/items$path/hints?download=true"
      Try {
        // Hints are fetched as raw text and parsed by ManifestHints, and a failed request gives
        // None.
        postString(url, Map.empty[String,String])
      }.toOption.map(ManifestHints(_))
    }
  }

}
