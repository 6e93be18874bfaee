/*
 * Maps a manifest's HDFS connection properties onto the keys FileSystemDataSource expects, then
 * builds that source with filesystem fixed to hdfs.
 */
package com.esri.arcgis.gae.ags.datastore.manifest

import com.esri.arcgis.st.api.io.{DataSource, Property}
import com.esri.arcgis.st.io.fs.FileSystemDataSource
import com.esri.arcgis.st.io.fs.source.HDFSSource
import org.apache.spark.SparkContext

import scala.collection.immutable.{Map => ImmutableMap}
import scala.collection.mutable.{HashMap => MutableMap}

class HDFSProvider extends ManifestFileSystemProvider {
  /**
   * Keys are manifest names and values are target names; for example, configDir becomes
   * hdfs.conf.dir, while path keeps its name.
   */
  private val propertyTranslation = Map(
    "path" -> "path",
    "accessMode" -> HDFSSource.property.accessMode.name,
    "principal" -> HDFSSource.property.principal.name,
    "keytab" -> HDFSSource.property.keytab.name,
    "user" -> HDFSSource.property.user.name,
    "configDir" -> "hdfs.conf.dir"
  )

  override def name = "hdfs"

  override def connectionProperties = Seq(
    Property("path", required = Property.Required.Always)
  )

  override def load(sc: SparkContext, properties: ImmutableMap[String, String]): DataSource = {
    val props = MutableMap[String, String]()
    props("filesystem") = "hdfs"
    // Only keys in the table are copied; missing ones are skipped and unlisted properties are
    // dropped.
    propertyTranslation.foreach { case (from, to) =>
      properties.get(from).foreach(props(to) = _)
    }
    new FileSystemDataSource(sc, props.toMap)
  }
}
