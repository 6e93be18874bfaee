// Stand-in for the cloud object stores behind the analytics engine's cloud file systems (com.esri.arcgis.st.io.fs.source).
package com.esri.arcgis.st.io.fs.source

import java.io.File

import com.esri.arcgis.discovery.util.SiteConfig
import com.esri.arcgis.st.api.io.FileSystemSource
import org.json4s.JString

/**
 * Where the cloud stores' objects are here: the local folder named by `cloudStoreFolder` in the
 * site's site.json (relative to the site folder), an object store (bucket, container or folder)
 * being the folder of its name under it.
 */
object CloudFolders {

  /** The local folder of the object store `store`, as a file URI. */
  def root(store: String): String = {
    val folder = SiteConfig.json \ "cloudStoreFolder" match {
      case JString(f) => SiteConfig.resolve(f)
      case _ => throw new IllegalStateException("site.json names no 'cloudStoreFolder' to hold the cloud stores")
    }
    new File(folder, store.stripPrefix("/")).toPath.normalize.toUri.toString
  }
}

/** The file system of the object store `store`: its local folder (see [[CloudFolders]]). */
class CloudFolderSource(store: String) extends FileSystemSource {
  override def fileSystemRoot: String = CloudFolders.root(store)
}
