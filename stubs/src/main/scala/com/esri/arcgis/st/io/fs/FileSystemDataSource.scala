// Stand-in for the analytics engine's file system data source (com.esri.arcgis.st.io.fs).
package com.esri.arcgis.st.io.fs

import com.esri.arcgis.st.api.io.{DataSource, DatasetDefinition}
import org.apache.spark.SparkContext
import org.apache.spark.sql.DataFrame

/**
  * Datasets in the folders of a file system: the folder under the path property, on the file system
  * the file system property names, read with the file format the dataset properties name.
  */
class FileSystemDataSource(@transient val sc: SparkContext, val properties: Map[String, String]) extends DataSource {

  override def discoverDatasetNames(): Seq[String] =
    throw new UnsupportedOperationException("not done yet: FileSystemDataSource.discoverDatasetNames")

  override def discoverDatasetDefinition(name: String, properties: Map[String, String]): DatasetDefinition =
    throw new UnsupportedOperationException("not done yet: FileSystemDataSource.discoverDatasetDefinition")

  override def load(definition: DatasetDefinition): DataFrame =
    throw new UnsupportedOperationException("not done yet: FileSystemDataSource.load")
}

object FileSystemDataSource {

  /** The root folder of the datasets. */
  val PathPropertyKey = "path"

  /** The name of the file system kind (a file system source provider's name). */
  val FileSystemPropertyKey = "filesystem"
}
