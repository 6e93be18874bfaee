package com.esri.arcgis.gae.ags.datastore.manifest

import scala.util.Try

/**
  * Interface to a data store that can be registered in an ArcGIS Server manifest.
  */
trait ManifestDataStore {

  /**
    * Discovers datasets that can be loaded from this data store.
    * The type of dataset varies per data store type. For example,
    * datasets of a file system data store are folders containing
    * files with HDFS compatible file format, datasets of a NoSQL
    * data store are tables, etc.
    */
  def discoverDatasets(): Seq[String]

  /**
    * Returns metadata for given dataset.
    * Format hints allow for circumventing the automatic format detection
    * and instead using the hinted format for given dataset.
    *
    * @param datasetName Dataset name.
    * @param formatHints Format hints.
    */
  def discoverDatasetMetadata(datasetName: String, formatHints: Map[String, String] = Map.empty): Try[DatasetMetadata]

  /**
    * Returns a valid instance of DatasetMetadata for given dataset using
    * supplied metadata as a hint.
    */
  def validateDatasetMetadata(datasetName: String, datasetMetadata: DatasetMetadata): Try[DatasetMetadata]

  /**
    * Verifies that given dataset exists.
    */
  def datasetExists(datasetName: String, datasetMetadata: DatasetMetadata): Boolean

  /**
    * Loads a dataset by name.
    *
    * @param datasetName Data set name.
    * @param datasetMetadata Data set metadata.
    */
  def loadDataset(datasetName: String, datasetMetadata: DatasetMetadata): Try[Any]
}
