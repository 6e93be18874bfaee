/*
 * Declares lookup and manifest operations on data items addressed by a locator. Implementers
 * supply the five abstract methods, and the type, info, path and id accessors are all derived from
 * one getItem call.
 */
package com.esri.arcgis.gae.ags

import com.esri.arcgis.gae.ags.datastore.manifest.gen.ManifestHints
import org.json4s.JsonAST.JValue

trait DataspaceClient {

  def findItems(
    itemTypes: Option[Seq[DataItemType]] = None,
    managed: Option[Boolean] = None,
    id: Option[String] = None
  ): Seq[DataItem]

  def getItem(
    locator: DataItemLocator
  ): Option[DataItem]

  def getItemManifest(
    locator: DataItemLocator
  ): Option[JValue]

  def setItemManifest(
    locator: DataItemLocator,
    json: JValue
  ): Unit

  def getItemManifestHints(
    locator: DataItemLocator
  ): Option[ManifestHints]

  /**
   * Each accessor fetches the whole item again, so calling several of them for one locator repeats
   * the lookup.
   */
  def getItemType(locator: DataItemLocator): Option[DataItemType] = getItem(locator).map(_.`type`)
  def getItemInfo(locator: DataItemLocator): Option[JValue] = getItem(locator).flatMap(_.info)
  def getItemPath(locator: DataItemLocator): Option[String] = getItem(locator).map(_.path)
  def getItemId(locator: DataItemLocator): Option[String] = getItem(locator).map(_.id)

}
