/*
 * Builds a file-system data source for datastore paths backed by cloud storage. load reads the
 * WebGIS id from the Spark Hadoop configuration, looks up the cloud store for the given path, and
 * passes the caller's properties, merged with the store's file-system settings and root, to
 * FileSystemDataSource.
 */
package com.esri.arcgis.gae.ags.datastore.manifest

import com.esri.arcgis.gae.ags.datastore.cloud.CloudStore
import com.esri.arcgis.gae.ags.{DataItemLocator, WebGISContext}
import com.esri.arcgis.st.api.io.{DataSource, Property}
import com.esri.arcgis.st.io.fs.FileSystemDataSource
import org.apache.spark.SparkContext

import scala.collection.immutable.{Map => ImmutableMap}
import scala.collection.mutable.{HashMap => MutableMap}

/**
  * Provides access to files in datastores that reference cloud stores.
  */
class CloudStoreProvider extends ManifestFileSystemProvider {
  override def name = "datastore"

  override def connectionProperties = Seq(
    Property("path", required = Property.Required.Always)
  )

  override def load(sc: SparkContext, properties: ImmutableMap[String, String]): DataSource = {
    val webgisId = sc.hadoopConfiguration.get(WebGISContext.ConfigKey, null)
    if (webgisId == null) throw new RuntimeException(s"Missing property '${WebGISContext.ConfigKey}' from SparkContext.hadoopConfiguration")
    val webgis = WebGISContext(webgisId)
    // Calling get makes the load fail when no cloud store is found for the path.
    val cloudStore = com.esri.arcgis.gae.ags.datastore.cloud.CloudStore(DataItemLocator.path(properties("path")), webgis.self).get
    log.debug(s"Initialized cloud store factory for provider ${cloudStore.provider.providerString}")
    val newProperties = MutableMap[String, String]()
    newProperties ++= properties
    // Order matters: cloud store properties override caller keys of the same name, and the path
    // key is written last, so the store root wins over both.
    newProperties ++= cloudStore.fileSystemProperties
    newProperties(FileSystemDataSource.PathPropertyKey) = cloudStore.fileSystemRoot
    new FileSystemDataSource(sc, newProperties.toMap)
  }
}
