// Stand-in for the GP server's data item registry (com.esri.arcgis.discovery.admin.dataspace).
package com.esri.arcgis.discovery.admin.dataspace

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import com.esri.arcgis.discovery.util.SiteConfig
import org.json4s._

/**
 * The site's data items, read from `dataItems` of site.json (an item may hold the manifest it is
 * registered with, as `manifest`). Manifests stored later are kept in the runtime folder, as
 * `manifests/<item path>/manifest.json`.
 */
class DataspaceManager private[discovery] (items: Seq[DataItem]) {

  /** Adds to `out` the items under `path` that pass `filter` (null: all). */
  def getAllItems(path: String, filter: DataItemFilter, out: java.util.List[DataItem]): Unit = {
    val prefix = if (path.endsWith("/")) path else path + "/"
    items.filter(i => i.getPath == path || i.getPath.startsWith(prefix))
      .filter(i => filter == null || filter.`match`(i))
      .foreach(out.add)
  }

  /** The item of that id, or null. */
  def findItemById(id: String): DataItem = items.find(_.getId == id).orNull

  /** The item at that path, or null. */
  def findItemByPath(path: String): DataItem = items.find(_.getPath == path).orNull

  /** The manifest of the item at `path` (last stored, else registered in site.json), or null when it has none. */
  def getDataItemManifest(path: String): DataItemManifest = {
    val file = manifestFile(path)
    if (file.isFile) new DataItemManifest(new String(Files.readAllBytes(file.toPath), StandardCharsets.UTF_8))
    else Option(findItemByPath(path)).flatMap(_.registeredManifest).map(new DataItemManifest(_)).orNull
  }

  /** Stores the manifest of the item at `path`. */
  def putDataItemManifest(manifest: DataItemManifest, path: String): Unit = {
    if (findItemByPath(path) == null) throw new NoSuchElementException("no data item at " + path)
    val file = manifestFile(path)
    file.getParentFile.mkdirs()
    Files.write(file.toPath, manifest.toString.getBytes(StandardCharsets.UTF_8))
  }

  private def manifestFile(path: String): File =
    new File(new File(SiteConfig.runtimeDir, "manifests" + path), "manifest.json")
}

object DataspaceManager {
  private[discovery] def fromSite(site: JValue): DataspaceManager =
    new DataspaceManager(SiteConfig.array(site, "dataItems").collect { case o: JObject => new DataItem(o) })
}
