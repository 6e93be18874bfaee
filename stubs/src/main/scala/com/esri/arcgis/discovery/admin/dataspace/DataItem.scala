// Stand-in for the GP server's data items (com.esri.arcgis.discovery.admin.dataspace).
package com.esri.arcgis.discovery.admin.dataspace

import com.esri.arcgis.discovery.json.JSONObject
import com.esri.arcgis.discovery.util.SiteConfig
import org.json4s._

/**
 * A data item of the site, as written in `dataItems` of site.json:
 * `{"id": ..., "path": "/...", "type": ..., "clientPath"?: ..., "provider"?: ..., "info"?: {...}}`.
 */
class DataItem private[discovery] (definition: JObject) {

  def getId: String = SiteConfig.string(definition, "id")

  def getPath: String = SiteConfig.string(definition, "path")

  def getType: DataItemType = DataItemType.fromName(SiteConfig.string(definition, "type"))

  /** The client path, or null. */
  def getClientPath: String = definition \ "clientPath" match {
    case JString(s) => s
    case _ => null
  }

  /** The item's info, or null. */
  def getInfo: JSONObject = definition \ "info" match {
    case o: JObject => new JSONObject(o)
    case _ => null
  }

  /** The manifest the item was registered with in site.json (its `manifest`), if any, as JSON text. */
  private[dataspace] def registeredManifest: Option[String] = definition \ "manifest" match {
    case o: JObject => Some(org.json4s.jackson.JsonMethods.compact(org.json4s.jackson.JsonMethods.render(o)))
    case _ => None
  }

  /** True when `info.isManaged` is true. */
  private[dataspace] def isManaged: Boolean = definition \ "info" \ "isManaged" match {
    case JBool(b) => b
    case JString(s) => s.equalsIgnoreCase("true")
    case _ => false
  }
}

/** A kind of data item, by its name (e.g. `nosql`, `egdb`, `bigDataFileShare`). */
final class DataItemType private (name: String) extends Serializable {

  def getName: String = name

  override def equals(other: Any): Boolean = other match {
    case t: DataItemType => t.getName == name
    case _ => false
  }

  override def hashCode: Int = name.hashCode

  override def toString: String = name
}

object DataItemType {
  private val names = Seq("datadir", "folder", "fgdb", "egdb", "dataset", "nosql", "bigDataFileShare", "cloudStore",
    "rasterStore", "ignore")

  /** The type of that name; throws for an unknown name. */
  def fromName(name: String): DataItemType =
    names.find(_ == name).map(new DataItemType(_)).getOrElse(throw new IllegalArgumentException("unknown data item type: " + name))
}

/** A test on data items. */
class DataItemFilter private (test: DataItem => Boolean) {
  def `match`(item: DataItem): Boolean = test(item)
}

object DataItemFilter {
  /** Items of one of these types. */
  def newTypesOnlyFilter(types: java.util.List[DataItemType]): DataItemFilter =
    new DataItemFilter(item => types.contains(item.getType))

  /** Items whose `info.isManaged` is `managed`. */
  def newManagedFilter(managed: Boolean): DataItemFilter = new DataItemFilter(item => item.isManaged == managed)

  /** The item of that id. */
  def newIdFilter(id: String): DataItemFilter = new DataItemFilter(item => item.getId == id)
}

/** A data item's manifest: its JSON text. */
class DataItemManifest(json: String) {
  override def toString: String = json
}
