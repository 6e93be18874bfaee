/*
 * Answers dataspace queries in-process through the site's dataspace manager and turns its Java
 * items into DataItem values. Lookups by id or path share one private helper that maps null
 * results to None. Manifests are read and written as JSON text through the same manager. Listing
 * fetches every item under the root and filters in memory.
 */
package com.esri.arcgis.gae.ags.local

import com.esri.arcgis.discovery.admin.SiteManager
import com.esri.arcgis.discovery.admin.dataspace.{DataItem => AGSDataItem, DataItemFilter => AGSDataItemFilter, DataItemManifest}
import com.esri.arcgis.gae.ags._
import com.esri.arcgis.gae.ags.datastore.manifest.gen.ManifestHints
import org.json4s.JsonAST.JValue
import org.json4s.jackson.JsonMethods
import org.json4s.{DefaultFormats, string2JsonInput}

import scala.collection.JavaConversions._

class LocalDataspaceClient extends DataspaceClient {

  implicit private val formats = DefaultFormats

  private lazy val dataspaceManager = SiteManager.getInstance.getDataspaceManager

  def findItems(itemTypes: Option[Seq[DataItemType]] = None,
                managed: Option[Boolean] = None,
                id: Option[String] = None): Seq[DataItem] = {
    // Each supplied option adds one filter and absent ones add none, so with no arguments every
    // item is kept.
    val filters = Seq(
      itemTypes.map(x => AGSDataItemFilter.newTypesOnlyFilter(x.map(t => t.toAGSDataItemType))),
      managed.map(AGSDataItemFilter.newManagedFilter(_)),
      id.map(AGSDataItemFilter.newIdFilter)
    ).flatten
    val list = new java.util.ArrayList[AGSDataItem]
    // Collects every item under the root path into the list; filtering happens afterwards in
    // memory.
    SiteManager.getInstance.getDataspaceManager.getAllItems("/", null, list)
    // keep only the items that match every requested filter
    list.filter(item => filters.forall(f => f.`match`(item)))
      .map { item =>
        // Items without info get None; otherwise the info's string form is parsed as JSON.
        val info = if (item.getInfo == null) None else Some(JsonMethods.parse(item.getInfo.toString))
        DataItem(item.getId, item.getPath, item.getType, info = info)
      }
  }

  /**
   * A null from either lookup becomes None, so callers never see null for a missing item.
   */
  private def getAGSDataItem(locator: DataItemLocator): Option[AGSDataItem] = {
    locator match {
      case DataItemIdLocator(id) => Option(dataspaceManager.findItemById(id))
      case DataItemPathLocator(path) => Option(dataspaceManager.findItemByPath(path))
    }
  }

  def getItem(locator: DataItemLocator): Option[DataItem] = {
    for (item <- getAGSDataItem(locator)) yield {
      item.toDataItem
    }
  }

  def getItemManifest(locator: DataItemLocator): Option[JValue] = {
    for (path <- getItemPath(locator)) yield {
      JsonMethods.parse(dataspaceManager.getDataItemManifest(path).toString())
    }
  }

  override def setItemManifest(locator: DataItemLocator, json: JValue) = {
    // When the locator resolves to no path, nothing is written.
    for (path <- getItemPath(locator)) {
      dataspaceManager.putDataItemManifest(new DataItemManifest(org.json4s.jackson.Serialization.write(json)), path)
    }
  }

  override def getItemManifestHints(locator: DataItemLocator): Option[ManifestHints] = ???
}
