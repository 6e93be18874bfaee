// Stand-in for the analytics engine's data source plug-in interfaces (com.esri.arcgis.st.api.io).
package com.esri.arcgis.st.api.io

import org.apache.spark.SparkContext
import org.apache.spark.sql.DataFrame

/**
 * A source of datasets: lists them, describes one, and loads one as rows.
 */
trait DataSource {

  def discoverDatasetNames(): Seq[String]

  def discoverDatasetDefinition(name: String, properties: Map[String, String]): DatasetDefinition

  def load(definition: DatasetDefinition): DataFrame
}

/**
 * Creates data sources of one kind from connection properties.
 */
trait DataSourceProvider {

  def name: String

  def connectionProperties: Seq[Property]

  def load(sc: SparkContext, properties: Map[String, String]): DataSource

  /** The curried form of `load`. */
  def load(sc: SparkContext): Map[String, String] => DataSource = properties => load(sc, properties)
}

/**
 * A file system that data sources read datasets from, under `fileSystemRoot`.
 */
trait FileSystemSource {
  def fileSystemRoot: String
}

/**
 * A file format a file system data source reads, and the properties it reads (prefixed with its
 * name, apart from built-in ones).
 */
trait FileFormatProvider {

  def name: String

  def readProperties: Seq[Property]
}
