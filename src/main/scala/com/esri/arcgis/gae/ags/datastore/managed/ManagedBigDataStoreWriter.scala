/*
 * Creates a new Elasticsearch-backed big data store dataset and fills it from a FeatureRDD.
 * Construction does the setup at once: it rejects a name that exists or is invalid, projects the
 * features to WGS84, picks a shard count from the node count, and creates the empty data source
 * with write-tuned settings. writeOnce then sends the projected features through an
 * extent-collecting map into BDSSpark and turns node-exhaustion failures into a
 * DataStoreWriteError. After a successful save it resets refresh, replication and max record count
 * in the dataset metadata.
 */
package com.esri.arcgis.gae.ags.datastore.managed

import com.esri.arcgis.bds.util.Validator
import com.esri.arcgis.bds.{BDSField, BDSFieldType, BDSSchema, CreateRequest, CreateRequestBuilder, EsriGeometryType}
import com.esri.arcgis.bds.elastic.BDSFieldTypeUtils
import com.esri.arcgis.bds.spark.{BDSSpark, ConfigOptions}
import com.esri.arcgis.gae.ags.Messages
import com.esri.arcgis.gae.ags.datastore.{DataStoreWriteError, DatasetCreateFailed, DatasetExists}
import com.esri.arcgis.gae.gp.result.FeatureExtents
import com.esri.arcgis.gae.gp.util.ExceptionUtil
import com.esri.arcgis.gae.io.bds.BigDbUtil
import com.esri.arcgis.gae.io.datastore.SpecialColumnInfo
import com.esri.arcgis.gae.io.util.SchemaOps
import com.esri.arcgis.gae.l10n.LocalizableLogger
import com.esri.arcgis.gae.rdd.{FeatureMetadata, FeatureRDD}
import com.esri.arcgis.gae.util.GPUtil
import com.esri.arcgis.st.geometry.{GeometryType, SpatialReference}
import com.esri.arcgis.st.time.TimeType
import org.apache.spark.SparkException
import org.apache.spark.sql.types.DataType
import org.apache.spark.sql.types.{BooleanType, ByteType, DateType, DoubleType, FloatType, IntegerType, LongType, ShortType, StringType, TimestampType}
import org.elasticsearch.hadoop.rest.EsHadoopNoNodesLeftException

import scala.collection.mutable
import scala.util.Try

/**
 * replicationFactor is not used when the data source is created, which uses zero replicas; it is
 * applied only by updateMetadataAfterWrite once the save succeeds.
 */
class ManagedBigDataStoreWriter(
    @transient private val dataStore: ManagedBigDataStore,
    @transient private val features: FeatureRDD,
    datasetName: String,
    replicationFactor: Int = 1
  ) extends ManagedDataStoreWriter {

  @transient private val log = LocalizableLogger.forClass[ManagedBigDataStoreWriter]
  @transient private val bdsClient = dataStore.bdsClient

  // The existence check runs before name validation, and both throw before any data source is
  // created, so a rejected name leaves nothing behind.
  if (bdsClient.doesDataSourceExist(datasetName)) {
    throw new DatasetExists(datasetName)
  }
  if (!Validator.isValidDataSourceName(datasetName)) {
    throw new DatasetCreateFailed(datasetName, "", null)
  }

  // Project to WGS84 if necessary
  val wgs84 = SpatialReference(4326)
  /**
   * bdsFeats is what gets saved and what the schema is built from, while features is used only to
   * reach the Spark context.
   */
  val bdsFeats = GPUtil.projectIfPossible(features, Some(wgs84))

  // Shard count heuristic: three shards per Elasticsearch node, at least 3 and at most 50.
  val numEsNodes = dataStore.getConnectionInfo.getMachines.length
  /**
   * Examples: zero or one node gives 3 shards, 5 nodes give 15, and 20 nodes give 60, which is
   * capped to 50.
   */
  val numShards = Math.min(50, Math.max(3, numEsNodes * 3.0).toInt)
  log.debug(s"Discovered $numEsNodes ES machine(s). Setting result shard count to " + numShards)

  // Create the empty data store.
  @transient private val createRequest = buildCreateRequest()
  log.debug("Creating data source: " + createRequest)
  /**
   * The data source is created as a side effect of constructing the writer, before writeOnce is
   * ever called.
   */
  @transient private val createResult = bdsClient.createDataSource(createRequest)
  if (createResult.hasFailed) {
    // The (potentially) half-created data source is left for the user to remove.
    throw new DatasetCreateFailed(datasetName, createResult.getFailureMessage, null)
  }

  /**
   * Reads the current properties, overwrites three keys, and writes the whole map back. It must
   * follow the save, because creation set refresh to -1 and replication to 0.
   */
  private def updateMetadataAfterWrite(maxRecordCount: Long): Unit = {
    val metadataProperties = bdsClient.getMetadataProperties(datasetName)
    // Now that writes are complete, restore the index settings.
    metadataProperties.put("refreshInterval", "1")
    metadataProperties.put("replicationFactor", replicationFactor.toString)
    metadataProperties.put("maxRecordCount", maxRecordCount.toString)
    log.debug(s"Updating metadata properties for $datasetName after write")
    bdsClient.updateMetadataProperties(datasetName, metadataProperties)
  }

  /**
   * The map is lazy, so extents are only gathered while saveFeaturesToBDS runs its Spark job.
   */
  override protected def writeOnce(): Try[WriteResult] = Try {
    val extentsAccumulator = features.sparkContext.accumulable(FeatureExtents())(new FeatureExtents.Accumulable)
    val saveFeatures = bdsFeats.map { feature =>
      extentsAccumulator += feature
      feature
    }

    // Warn the user when the potential number of concurrent writes may exceed what the
    // Elasticsearch resources can keep up with (which can lead to EsHadoopNoNodesLeftException errors).
    // The max number of concurrent writes is bounded by spark.cores.max, when it is set.
    features.gaContext.sparkContext.getConf.getOption("spark.cores.max").flatMap(x => Try(x.toInt).toOption) match {
      case Some(maxCores) =>
        // Example: with spark.cores.max 64 and 200 partitions, up to 64 writes can run at once;
        // with 2 nodes there are 6 shards, 64 > 12, so a warning is logged.
        val potentialConcurrentWrites = Math.min(maxCores, saveFeatures.partitions.length)
        if (potentialConcurrentWrites > numEsNodes * numShards) {
          log.warn(Messages("ES_POTENTIAL_OVERLOAD"))
        }
      // If spark.cores.max is unset or is not an integer, no warning is given.
      case _ =>
    }

    try {
      // Auto-create is off because the constructor has already created the data source with its
      // own schema and settings.
      BDSSpark.saveFeaturesToBDS(
        saveFeatures,
        dataStore.getConnectionInfo,
        datasetName,
        Map(
          ConfigOptions.BDS_DATASOURCE_AUTO_CREATE -> "false",
          ConfigOptions.BDS_SET_OID_SEED -> "true"
        ),
        FeatureMetadata.toFeatureSchema(bdsFeats.metadata)
      )
    } catch {
      // Only a SparkException with EsHadoopNoNodesLeftException somewhere in its cause chain is
      // caught. Any other failure propagates unchanged.
      case e: SparkException if ExceptionUtil.stackContains[EsHadoopNoNodesLeftException](e) =>
        // Make EsHadoopNoNodesLeftException more user-friendly
        ExceptionUtil.extract[EsHadoopNoNodesLeftException](e) match {
          case Some(cause) =>
            val nodeFailureMap = BigDbUtil.getNodeFailureMap(cause)
            log.error(Messages("ES_ALL_NODES_FAILED",
              Map("numNodes" -> nodeFailureMap.size)), cause)
            nodeFailureMap.foreach { case (node, failure) =>
              log.error(Messages("ES_NODE_FAILURE",
                Map("node" -> node, "reason" -> failure.getMessage)), failure)
            }
            throw new DataStoreWriteError(cause)
          // If the cause cannot be extracted, the original SparkException is rethrown.
          case None => throw e
        }
    }

    // The accumulator is read only after the save has finished. Its count also drives the max
    // record count, so 2,500 features give 10,000 and 50,000 give 50,000.
    val extents = extentsAccumulator.value
    // Max record count never goes below 10,000.
    updateMetadataAfterWrite(Math.max(10000, extents.count))
    // An empty extent or interval is reported as None rather than Some.
    WriteResult(
      Some(extents.extent).filter(e => !e.isEmpty),
      Some(extents.interval).filter(i => !i.isEmpty),
      extents.count
    )
  }

  private def buildCreateRequest(): CreateRequest = {
    val rddMeta = bdsFeats.metadata
    // Pick names for the special columns that don't clash with the user schema.
    val geoCol = rddMeta.geometryType.map(_ => "Shape").orNull
    val dt1 = rddMeta.timeType.map(ty => if (ty == TimeType.Interval) FieldNameDefaults.StartTime else FieldNameDefaults.Time).orNull
    val dt2 = rddMeta.timeType.map(ty => if (ty == TimeType.Interval) FieldNameDefaults.EndTime else null).orNull
    val specialColumnInfo = new SpecialColumnInfo(
      SchemaOps(rddMeta.schema).uniqueName(FieldNameDefaults.ObjectID),
      SchemaOps(rddMeta.schema).uniqueName(geoCol),
      SchemaOps(rddMeta.schema).uniqueName(dt1),
      SchemaOps(rddMeta.schema).uniqueName(dt2)
    )
    val fields = rddMeta.schema.fields.map { sparkFld =>
      new BDSField(sparkFld.name, BDSFieldTypeUtils.fromEsFieldType(toElasticFieldType(sparkFld.dataType)))
    }.to[mutable.ArrayBuffer]
    // An end-time field is added only when there is a start-time field.
    if (specialColumnInfo.startTime != null) {
      fields += new BDSField(specialColumnInfo.startTime, BDSFieldType.Date)
      if (specialColumnInfo.endTime != null) {
        fields += new BDSField(specialColumnInfo.endTime, BDSFieldType.Date)
      }
    }
    // Points are stored as GeoPoint and every other geometry type as GeoShape. Datasets without
    // geometry get no geometry field.
    rddMeta.geometryType match {
      case Some(GeometryType.Point) =>
        fields += new BDSField(specialColumnInfo.geometryCol, BDSFieldType.GeoPoint)
      case Some(_) =>
        fields += new BDSField(specialColumnInfo.geometryCol, BDSFieldType.GeoShape)
      case None =>
    }
    val schema = new BDSSchema(fields.toArray, specialColumnInfo.geometryCol, specialColumnInfo.startTime, specialColumnInfo.endTime, null)
    val geometryType = rddMeta.geometryType match {
      case Some(GeometryType.Point) => EsriGeometryType.esriGeometryPoint
      case Some(GeometryType.Polyline) => EsriGeometryType.esriGeometryPolyline
      case Some(GeometryType.Polygon) => EsriGeometryType.esriGeometryPolygon
      case Some(GeometryType.MultiPoint) => EsriGeometryType.esriGeometryMultipoint
      // Any other geometry type, and no geometry at all, map to esriGeometryNull.
      case _ => EsriGeometryType.esriGeometryNull
    }
    // The -1 refresh interval and zero replicas speed up the bulk load; updateMetadataAfterWrite
    // replaces both after the write.
    new CreateRequestBuilder(datasetName, geometryType, schema)
      .setNumOfShards(numShards)
      .setOidFieldName(specialColumnInfo.oidCol)
      // These settings are meant for write-only, append-only operations
      .setRefreshInterval(-1)
      .setReplicationFactor(0)
      .setGeoShapePrecision("50km")  // TODO control this
      .build()
  }

  /**
   * Byte is widened to short, and dates and timestamps both become date. Any Spark type not
   * listed, such as decimal or binary, throws a MatchError while the create request is being
   * built.
   */
  private def toElasticFieldType(sparkType: DataType): String = {
    sparkType match {
      case BooleanType => "boolean"
      case DateType | TimestampType => "date"
      case DoubleType => "double"
      case FloatType => "float"
      case IntegerType => "integer"
      case LongType => "long"
      case ByteType | ShortType => "short"
      case StringType => "string"
    }
  }
}
