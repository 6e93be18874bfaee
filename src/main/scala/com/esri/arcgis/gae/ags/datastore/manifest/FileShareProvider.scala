/*
 * Provides a manifest file system provider called "fileshare" that requires a "path" property and
 * loads data through a FileSystemDataSource bound to the Spark context.
 */
package com.esri.arcgis.gae.ags.datastore.manifest

import com.esri.arcgis.st.api.io.{DataSource, Property}
import com.esri.arcgis.st.io.fs.FileSystemDataSource
import org.apache.spark.SparkContext

class FileShareProvider extends ManifestFileSystemProvider {
  override def name = "fileshare"

  override def connectionProperties = Seq(
    Property("path", required = Property.Required.Always)
  )

  /**
   * Properties pass through unchanged; only "path" is declared required.
   */
  override def load(sc: SparkContext, properties: scala.collection.immutable.Map[String, String]): DataSource =
    // Each call builds a new data source, and this provider keeps no state between calls.
    new FileSystemDataSource(sc, properties)
}
