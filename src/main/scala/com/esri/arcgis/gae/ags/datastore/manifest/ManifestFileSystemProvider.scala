/*
 * Marks the file-system providers by name and gives them a shared localized logger.
 */
package com.esri.arcgis.gae.ags.datastore.manifest

import com.esri.arcgis.gae.l10n.LocalizableLogger
import com.esri.arcgis.st.api.io.DataSourceProvider

object ManifestFileSystemProvider {
  /**
   * Matching ignores case, so HDFS also counts.
   */
  def isFileSystemProvider(name: String) = Seq("fileshare", "hdfs", "datastore").exists(_.equalsIgnoreCase(name))
}

trait ManifestFileSystemProvider extends DataSourceProvider {
  val log = LocalizableLogger.forClass[ManifestFileSystemProvider]
}
