package com.esri.arcgis.gae.ags.datastore.manifest

import com.esri.arcgis.gae.Feature
import com.esri.arcgis.gae.ags.datastore.DataStoreManifestMissingFormatProperties
import com.esri.arcgis.gae.ags.datastore.manifest.HiveDataStore.FormatProperties
import com.esri.arcgis.gae.ags.datastore.manifest.gen.ManifestHelper
import com.esri.arcgis.gae.rdd.{FeatureMetadata, FeatureRDD}
import org.apache.hadoop.hive.conf.HiveConf.ConfVars.METASTOREURIS
import org.apache.spark.SparkContext
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.sql.types.StructType
import org.json4s._
import org.json4s.jackson.JsonMethods.parse

import scala.util.{Success, Try}

/**
  * Reads Hive tables.
  */
class HiveDataStore(loadContext: DataStoreLoadContext, hive: HiveContext)
  extends ManifestDataStore {

  override def discoverDatasets(): Seq[String] = hive.tableNames()

  /**
   * Any failure, including absent formatProperties (the .get throws) or unreadable JSON, is
   * reported as false.
   */
  override def datasetExists(datasetName: String, datasetMetadata: DatasetMetadata): Boolean = Try {
    val properties = ManifestHelper.deserializeDefault[FormatProperties](datasetMetadata.formatProperties.get)
    // get dataset/table name specified in the properties
    val tableName = properties.tableName
    hive.tableNames.contains(tableName)
  }.getOrElse(false)

  override def discoverDatasetMetadata(datasetName: String,
                                       formatHints: Map[String, String]): Try[DatasetMetadata] = Try {
    val fields = hive.table(datasetName).schema.map { f =>
      DatasetField(f.name, DatasetFieldType(f.dataType))
    }
    // The table name is stored so loading reads the table named here, not whatever datasetName is
    // passed later.
    val properties = FormatProperties(datasetName)
    DatasetMetadata(fields, formatProperties = Some(ManifestHelper.serializeDefault(properties)))
  }

  override def validateDatasetMetadata(datasetName: String,
                                       datasetMetadata: DatasetMetadata): Try[DatasetMetadata] = Success(datasetMetadata)

  override def loadDataset(datasetName: String,
                           datasetMetadata: DatasetMetadata): Try[Any] = Try {
    // Checked first so a missing value raises this specific error instead of the exception from
    // .get.
    if (datasetMetadata.formatProperties.isEmpty) throw new DataStoreManifestMissingFormatProperties
    val properties = ManifestHelper.deserializeDefault[FormatProperties](datasetMetadata.formatProperties.get)
    // get dataset/table name specified in the properties
    val tableName = properties.tableName
    // create RDD
    val ga = loadContext.gaContext
    // Row values are taken by position, so the stored fields must list the table's columns in the
    // same order.
    val features = hive.table(tableName).rdd.map { row => Feature(row.toSeq.toArray, null, null) }
    val featureMetadata = FeatureMetadata(StructType(datasetMetadata.fields.map(_.toSparkField)))
    FeatureRDD(ga, features, featureMetadata)
  }

}

object HiveDataStore {

  private case class FormatProperties(tableName: String)
  private case class HiveConnectionInfo(metaStoreUris: String, database: String)

  /**
   * Doubles embedded backticks so the name stays one quoted identifier, e.g. a`b becomes `a``b`.
   */
  private def quoteIdentifier(name: String): String = "`" + name.replace("`", "``") + "`"

  class Factory extends ManifestDataStoreFactory {

    /**
      * Creates and returns a HiveDataStore
      * @param itemInfoJson DataStoreInfo.info in JSON format
      *   - metaStoreUris location of the metastore in the form of a Thrift-based URI
      *   - database name of the database where the dataset is stored
      * @param loadContext Application load context
      * @return HiveDataStore
      */
    override def getDataStore(itemInfoJson: String,
                              loadContext: DataStoreLoadContext): Try[ManifestDataStore] = Try {
      implicit val formats = DefaultFormats
      // Extraction throws if either field is missing, which the surrounding Try turns into a
      // Failure.
      val itemInfo = parse(itemInfoJson).extract[HiveConnectionInfo]
      val hive = new CustomHiveContext(loadContext.gaContext.sparkContext, itemInfo.metaStoreUris)
      // changes current database
      hive.sql(s"use ${quoteIdentifier(itemInfo.database)}")
      new HiveDataStore(loadContext, hive)
    }

    /**
      * HiveContext whose client is configured with the given metastore location.
      * @param sc Spark context
      * @param metaStoreUris Location of metastore
      */
    private class CustomHiveContext(sc: SparkContext, metaStoreUris: String) extends HiveContext(sc) {

      // This metastore URI replaces any value from the parent configuration.
      setConf(METASTOREURIS.varname, metaStoreUris)
    }
  }

}
