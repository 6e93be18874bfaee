/*
 * Validates a target dataset in a BDS spatiotemporal store, prepares features for it, and writes
 * them with Spark. Construction does all the checks. A dataset that already exists is rejected
 * unless appending. When appending, the incoming schema is reconciled with the stored one: fields
 * the store manages are dropped, names are adjusted, and missing, extra or mismatched fields
 * trigger warnings, while a geometry or time mismatch is fatal. Features are then projected to WGS
 * 84, a shard count is chosen, and a new data source is created if not appending. writeOnce saves
 * the features, collects their extents and count, and then updates the dataset metadata.
 */
package com.esri.arcgis.gae.ags.datastore.managed

import com.esri.arcgis.bds.json.EsriGeoHashArray
import com.esri.arcgis.bds._
import com.esri.arcgis.bds.elastic.BDSFieldTypeUtils
import com.esri.arcgis.bds.spark.{BDSSpark, BDSUtils, ConfigOptions}
import com.esri.arcgis.bds.util.Validator
import com.esri.arcgis.gae.ags.datastore._
import com.esri.arcgis.gae.gp.result.FeatureExtents
import com.esri.arcgis.gae.gp.util.ExceptionUtil
import com.esri.arcgis.gae.ags.Messages
import com.esri.arcgis.gae.UserMessages
import com.esri.arcgis.gae.gp.{ClientMessages, JobEnvironment}
import com.esri.arcgis.gae.io.bds.BigDbUtil
import com.esri.arcgis.gae.io.datastore.SpecialColumnInfo
import com.esri.arcgis.gae.io.util.SchemaOps
import com.esri.arcgis.gae.util.GPUtil
import com.esri.arcgis.gae.l10n.LocalizableLogger
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.gae.io.datastore.DataStoreWriterInfo
import com.esri.arcgis.gae.ags.datastore.managed.WriteUtils.TypeMismatch
import com.esri.arcgis.st.geometry.{GeometryType, SpatialReference}
import org.apache.spark.SparkException
import org.apache.spark.sql.types._
import org.elasticsearch.hadoop.rest.EsHadoopNoNodesLeftException

import scala.collection.mutable
import scala.util.Try
import scala.util.matching.Regex

object SpatiotemporalDataStoreWriter extends Serializable {
  /**
   * Matches the store's failure message and captures the limit and the index name. For example,
   * "Limit of total fields [1000] in index [x] has been exceeded" gives the limit "1000", which
   * createDataSource reads.
   */
  val ColumnLimitExceededError: Regex = ".*Limit of total fields \\[(.*?)\\] in index \\[(.*?)\\] has been exceeded.*".r
}

class SpatiotemporalDataStoreWriter(@transient private val dataStore: SpatiotemporalDataStore,
                                    @transient private val features: FeatureRDD,
                                    datasetName: String, append: Boolean,
                                    dataStoreWriterInfo: Option[DataStoreWriterInfo],
                                    replicationFactor: Int = 1) extends ManagedDataStoreWriter {

  @transient private val log = LocalizableLogger.forClass[SpatiotemporalDataStoreWriter]

  @transient private val bdsClient = dataStore.bdsClient
  /**
   * Starts as the input RDD and is replaced with stripped and renamed versions during append
   * reconciliation. writeOnce takes its Spark context from it.
   */
  @transient private var _featuresToAdd = features

  // A dataset that already exists and is not being appended to fails here, before any other check.
  if (bdsClient.doesDataSourceExist(datasetName) && !append) {
    throw new DatasetExists(datasetName)
  }

  if(append) {
    log.debug("Appending features.")

    // Appending needs both the writer info and its specialColumnInfo; if either is absent, the
    // same exception is thrown. Start and end field names come from specialColumnInfo, while the
    // OID, global ID and geometry names come from the stored metadata.
    val specialColumnInfo = dataStoreWriterInfo.getOrElse {
      throw new UnsupportedOperationException("Appending without access to feature service is not supported.")
    }.specialColumnInfo.getOrElse {
      throw new UnsupportedOperationException("Appending without access to feature service is not supported.")
    }

    val dataSource = bdsClient.getDataSource(datasetName)
    val currentFeatureSchema = BDSUtils.toFeatureSchema(dataSource)

    val currentMetadata = bdsClient.getMetadataProperties(datasetName)
    val oidFieldName = currentMetadata.get("oidFieldName")
    val globalIdFieldName = currentMetadata.get("globalIdFieldName")
    val startFieldName = specialColumnInfo.startTime
    val endFieldName = specialColumnInfo.endTime
    val geoFieldName = currentMetadata.get("geometryFieldName")

    //filters fields that will not be found in append features

    val filterFieldNameList = mutable.ArrayBuffer(oidFieldName, globalIdFieldName, geoFieldName)
    // The filter list holds the field names the store manages itself. Start and end are added only
    // when non-blank. Every comparison against this list ignores case.
    if (startFieldName != null && !startFieldName.trim.isEmpty)
      filterFieldNameList += startFieldName
    if(endFieldName != null && !endFieldName.trim.isEmpty)
      filterFieldNameList += endFieldName

    // Leaves only the user attributes of the stored schema, so the managed fields never show up as
    // missing.
    val currentFeatureSchemaAttributesFiltered = currentFeatureSchema.attributes.filterNot(r =>
      filterFieldNameList.exists(r.name.equalsIgnoreCase(_)))

    // The stored geometry takes part in the comparison only when the metadata names a non-blank
    // geometry field.
    val currentFeatureSchemaFilteredGeo =
      if (geoFieldName != null && !geoFieldName.trim.isEmpty) currentFeatureSchema.geometry else None

    // The time type follows which time fields are set. Start alone gives Instant, start plus end
    // gives Interval, and any other case, including end alone, gives no time.
    val currentFeatureSchemaFilteredTime =
      (startFieldName != null && !startFieldName.trim.isEmpty, endFieldName != null && !endFieldName.trim.isEmpty) match {
        case (true, false) => Some(new com.esri.arcgis.st.TimeInfo(com.esri.arcgis.st.time.TimeType.Instant, None))
        case (true, true) => Some(new com.esri.arcgis.st.TimeInfo(com.esri.arcgis.st.time.TimeType.Interval, None))
        case _ => None
      }

    val currentFeatureSchemaFiltered = currentFeatureSchema.copy(currentFeatureSchemaAttributesFiltered,
      currentFeatureSchemaFilteredGeo, currentFeatureSchemaFilteredTime)

    //removes attributes conflicting with BDS from being appended
    val appendFeatureSchema = features.featureSchema

    // Incoming attributes that collide with a managed name are stripped, and the user is warned.
    // For example, an incoming "objectid" matches a stored "OBJECTID" because case is ignored.
    val bdsExtraFields = appendFeatureSchema.attributeNames.filter(r => filterFieldNameList.exists(r.equalsIgnoreCase(_)))
    if(bdsExtraFields.nonEmpty){
      _featuresToAdd = WriteUtils.stripFromFeatures(
        features = _featuresToAdd,
        fieldsToStrip = Some(bdsExtraFields),
        stripGeometryField = None,
        stripTimeField = None)
      UserMessages.warn(ClientMessages.APPEND_FIELDS_NOT_APPENDED(bdsExtraFields))
    }

    val appendFeatureSchemaAttributesFiltered = _featuresToAdd.featureSchema.attributes.filterNot(r =>
      filterFieldNameList.exists(r.name.equalsIgnoreCase(_)))

    // The stored attribute names are passed in so that the adjusted incoming names can be compared
    // against them below.
    val appendFeatureSchemaAttributesAdjusted = GPUtil.correctNames(appendFeatureSchemaAttributesFiltered,
      currentFeatureSchema.attributeNames)

    // Geometry and time are taken from the original incoming schema, since the earlier strip
    // passed None for both.
    val appendFeatureSchemaAdjusted = new com.esri.arcgis.st.FeatureSchema(appendFeatureSchemaAttributesAdjusted,
      appendFeatureSchema.geometry, appendFeatureSchema.time)

    _featuresToAdd =  FeatureRDD(_featuresToAdd, appendFeatureSchemaAdjusted)

    // check for compatibility
    val currentSchemaAttributeNames = currentFeatureSchemaFiltered.attributeNames.toSet
    val appendingAttributeNames = appendFeatureSchemaAdjusted.attributeNames.toSet

    // Set arithmetic on names: current {a,b} and incoming {b,c} give intersection {b}, missing {a}
    // and extra {c}. Both missing and extra produce warnings; only an empty intersection aborts
    // the append.
    val intersectionOfFieldNames = currentSchemaAttributeNames.intersect(appendingAttributeNames).toSeq
    val missingFields = (currentSchemaAttributeNames -- intersectionOfFieldNames).toSeq
    val extraFields = (appendingAttributeNames -- intersectionOfFieldNames).toSeq

    if (missingFields.nonEmpty)
      UserMessages.warn(ClientMessages.APPEND_MISSING_FIELDS(missingFields))

    if (extraFields.nonEmpty)
      UserMessages.warn(ClientMessages.APPEND_EXTRA_FIELDS(extraFields))

    if (intersectionOfFieldNames.isEmpty)
      throw DataStoreAppendSchemaNoMatchingFields()

    // Each type mismatch becomes a warning naming the expected and actual types. Those fields are
    // stripped further down instead of failing the append.
    val mismatchedFieldsWithReasons = WriteUtils.findMismatchedFields(appendFeatureSchemaAdjusted, currentFeatureSchemaFiltered)

    if (mismatchedFieldsWithReasons.nonEmpty) {
      mismatchedFieldsWithReasons.foreach { case (fieldName, reasons) =>
        reasons.foreach {
          case TypeMismatch(expectedType, actualType) =>
            UserMessages.warn(ClientMessages.SCHEMA_MISMATCHED_FIELD_TYPE(fieldName,
              WriteUtils.convertDataTypeString(expectedType),
              WriteUtils.convertDataTypeString(actualType)))
        }

      }
    }

    val stripFields = extraFields.nonEmpty || mismatchedFieldsWithReasons.nonEmpty

    // Geometry on both sides must have the same type, and geometry on only one side throws.
    // Whenever no exception is thrown the result is false, so geometry is never stripped here.
    val stripGeometry = (currentFeatureSchemaFiltered.geometry, appendFeatureSchemaAdjusted.geometry) match {
      case (Some(currentGeometry), Some(appendGeometry)) =>
        if (currentGeometry.geometryType != appendGeometry.geometryType)
          throw DataStoreAppendSchemaMismatchedGeometryType(currentGeometry.geometryType, appendGeometry.geometryType)
        false
      case (None, Some(appendGeometry)) =>
        throw DataStoreAppendSchemaExtraMissingGeometryType("None", appendGeometry.geometryType.toString)
      case (Some(currentGeometry), None) =>
        throw DataStoreAppendSchemaExtraMissingGeometryType(currentGeometry.geometryType.toString, "None")
      case (None, None) => false
    }

    // Time follows the same rules as geometry: the types must match, presence on one side only
    // throws, and otherwise the result is false.
    val stripTime = (currentFeatureSchemaFiltered.time, appendFeatureSchemaAdjusted.time) match {
      case (Some(currentTime), Some(appendTime)) =>
        if (currentTime.timeType != appendTime.timeType)
          throw DataStoreAppendSchemaMismatchedTimeType(currentTime.timeType, appendTime.timeType)
        false
      case (None, Some(appendTime)) =>
        throw DataStoreAppendSchemaExtraMissingTimeType("None", appendTime.timeType.toString)
      case (Some(currentTime), None) =>
        throw DataStoreAppendSchemaExtraMissingTimeType(currentTime.timeType.toString, "None")
      case (None, None) => false
    }

    // Extra and type-mismatched fields are removed together. Geometry and time are passed as
    // Some(false) in both branches.
    _featuresToAdd = if (stripFields){
      val mismatchedFields = mismatchedFieldsWithReasons.keys.toSeq
      val fieldsToStrip = extraFields ++ mismatchedFields
      WriteUtils.stripFromFeatures(_featuresToAdd, Some(fieldsToStrip), Some(stripGeometry), Some(stripTime))
    } else {
      WriteUtils.stripFromFeatures(_featuresToAdd, None, Some(stripGeometry), Some(stripTime))
    }
  }

  // The name is checked only after append reconciliation, so schema errors from appending are
  // reported first.
  if (!Validator.isValidDataSourceName(datasetName)) {
    throw new DatasetCreateFailed(datasetName, "", null)
  }

  // Features are written in WGS 84
  val wgs84 = SpatialReference(4326)
  /**
   * bdsFeats, the features projected to EPSG 4326 where possible, is what gets saved.
   * buildCreateRequest also reads its metadata.
   */
  val bdsFeats = GPUtil.projectIfPossible(_featuresToAdd, Some(wgs84))

  val numEsNodes = dataStore.getConnectionInfo.getMachines.length
  /**
   * The shard count comes from the number of machines and the default rolling-index strategy,
   * capped at 50. It is used both in the create request and in the overload check in writeOnce.
   */
  val numShards = math.min(50, MetadataUtils.calculateNumberOfShards(
    numEsNodes, Defaults.DEFAULT_ROLLING_INDEX_STRATEGY))
  log.debug(s"Discovered $numEsNodes ES machine(s). Setting result shard count to $numShards")

  // Creation must stay after bdsFeats and numShards are assigned. Class-body vals are initialized
  // in order, and buildCreateRequest reads both of them.
  if(!append)
    createDataSource()

  /**
   * If creation fails with a field-limit message, DatasetTooManyColumns is raised with the
   * attribute count and the parsed limit. Any other failure raises DatasetCreateFailed with the
   * store's message.
   */
  private def createDataSource(): Unit = {
    val createRequest = buildCreateRequest()
    log.debug("Creating data source: " + createRequest)
    val createResult = bdsClient.createDataSource(createRequest)
    if (createResult.hasFailed) {
      createResult.getFailureMessage match {
        case SpatiotemporalDataStoreWriter.ColumnLimitExceededError(limit, _) =>
          throw DatasetTooManyColumns(dataStore.dataSourceTypeString, _featuresToAdd.featureSchema.attributes.length,
            limit.toInt)
        case _ => throw DatasetCreateFailed(datasetName, createResult.getFailureMessage, null)
      }
    }
  }

  /**
   * Reads the current properties and overwrites three of them before writing them back. This
   * replaces the refresh interval of -1 and replication of 0 used at creation, which suits bulk
   * loading, with "1" and the constructor's replicationFactor.
   */
  private def updateMetadataAfterWrite(maxRecordCount: Long): Unit = {
    val metadataProperties = bdsClient.getMetadataProperties(datasetName)
    metadataProperties.put("refreshInterval", "1")
    metadataProperties.put("replicationFactor", replicationFactor.toString)
    metadataProperties.put("maxRecordCount", maxRecordCount.toString)
    log.debug("Updating metadata properties for " + datasetName + " after write")
    bdsClient.updateMetadataProperties(datasetName, metadataProperties)
  }

  /**
   * The whole body runs inside Try, so any exception thrown here, including the rethrown ones,
   * becomes a Failure.
   */
  override protected def writeOnce(): Try[WriteResult] = Try {
    val extentsAccumulator = _featuresToAdd.sparkContext.accumulable(
      FeatureExtents())(new FeatureExtents.Accumulable)

    // The accumulator is fed as the mapped RDD is evaluated by the save. Its value is therefore
    // read only after saveFeaturesToBDS returns.
    val saveFeatures = bdsFeats.map { f =>
      extentsAccumulator += f
      f
    }

    // Estimates concurrent writers as the smaller of cores and partitions. For example, 200 cores
    // and 120 partitions give 120; with 3 nodes and 10 shards the threshold is 30, so a warning is
    // logged. If spark.cores.max is absent or not numeric, the check is skipped.
    _featuresToAdd.gaContext.sparkContext.getConf.getOption("spark.cores.max").
      flatMap(x => Try(x.toInt).toOption) match {
      case Some(maxCores) =>
        val potentialConcurrentWrites = math.min(maxCores, saveFeatures.partitions.length)
        if (potentialConcurrentWrites > numEsNodes * numShards) {
          log.warn(Messages("ES_POTENTIAL_OVERLOAD"))
        }
      case None =>
    }

    // Auto-create is off because the data source was created in the constructor, or already exists
    // when appending. OID seeding is enabled only for new datasets.
    val cfg = Map(
      ConfigOptions.BDS_DATASOURCE_AUTO_CREATE -> "false",
      ConfigOptions.BDS_SET_OID_SEED -> (!append).toString, // Don't set OIDs when appending
      ConfigOptions.BDS_WRITE_THROW_ON_ERROR -> "true") // Fail fast

    try {
      BDSSpark.saveFeaturesToBDS(saveFeatures, dataStore.getConnectionInfo, datasetName, cfg, bdsFeats.featureSchema)
    } catch {
      // Only Spark exceptions caused by an EsHadoopNoNodesLeftException are translated. Each
      // node's failure is logged, then DataStoreWriteError is thrown. Any other exception
      // propagates unchanged.
      case e: SparkException if ExceptionUtil.stackContains[EsHadoopNoNodesLeftException](e) =>
        ExceptionUtil.extract[EsHadoopNoNodesLeftException](e) match {
          case Some(cause) =>
            val nodeFailureMap = BigDbUtil.getNodeFailureMap(cause)
            log.error(Messages("ES_ALL_NODES_FAILED", Map("numNodes" -> nodeFailureMap.size)), cause)
            nodeFailureMap.foreach { case (node, failure) =>
              log.error(Messages("ES_NODE_FAILURE", Map("node" -> node, "reason" -> failure.getMessage)), failure)
            }
            throw DataStoreWriteError(cause)
          case None =>
            throw e
        }
    }

    val extents = extentsAccumulator.value
    // The record-count limit is at least 10000. For example, 2500 features give 10000, and 25000
    // give 25000.
    updateMetadataAfterWrite(math.max(10000L, extents.count))
    // An empty extent or interval is reported as None rather than as an empty value.
    WriteResult(Some(extents.extent).filter(!_.isEmpty), Some(extents.interval).filter(!_.isEmpty), extents.count)
  }

  /**
   * Special column names depend on the metadata. With geometry, the geometry column is "Shape". An
   * Interval time type uses the StartTime and EndTime defaults, an Instant uses Time with no end,
   * and absent parts stay null before uniqueName is applied.
   */
  private def buildCreateRequest(): CreateRequest = {
    val rddMeta = bdsFeats.metadata
    val geoCol = rddMeta.geometryType.map(_ => "Shape").orNull
    val dt1 = rddMeta.timeType.map { ty =>
      if (ty == com.esri.arcgis.st.time.TimeType.Interval) FieldNameDefaults.StartTime else FieldNameDefaults.Time
    }.orNull
    val dt2 = rddMeta.timeType.map { ty =>
      if (ty == com.esri.arcgis.st.time.TimeType.Interval) FieldNameDefaults.EndTime else null
    }.orNull

    val specialColumnInfo = new SpecialColumnInfo(
      rddMeta.schema.uniqueName(FieldNameDefaults.ObjectID),
      rddMeta.schema.uniqueName(geoCol),
      rddMeta.schema.uniqueName(dt1),
      rddMeta.schema.uniqueName(dt2))

    // Every Spark column is mapped through toElasticFieldType and then converted to a BDS field
    // type.
    val fields = rddMeta.schema.fields.map { sparkFld =>
      new BDSField(sparkFld.name, BDSFieldTypeUtils.fromEsFieldType(toElasticFieldType(sparkFld.dataType)))
    }.to[mutable.ArrayBuffer]

    // Add time fields to BDS schema
    if (specialColumnInfo.startTime != null) {
      // An end field is added only when there is also a start field.
      fields += new BDSField(specialColumnInfo.startTime, BDSFieldType.Date)
      if (specialColumnInfo.endTime != null) {
        fields += new BDSField(specialColumnInfo.endTime, BDSFieldType.Date)
      }
    }

    // Add geometry field to BDS schema
    rddMeta.geometryType match {
      // Points become GeoPoint fields, any other geometry becomes GeoShape, and a non-spatial
      // table adds no geometry field.
      case Some(pointType) if pointType == GeometryType.Point =>
        fields += new BDSField(specialColumnInfo.geometryCol, BDSFieldType.GeoPoint)
      case Some(_) =>
        fields += new BDSField(specialColumnInfo.geometryCol, BDSFieldType.GeoShape)
      case None => //Non-spatial table
    }

    val schema = new BDSSchema(fields.toArray, specialColumnInfo.geometryCol, specialColumnInfo.startTime,
      specialColumnInfo.endTime, null)
    // Geometry types other than the four listed fall through to esriGeometryNull.
    val geometryType = rddMeta.geometryType match {
      case Some(t) if t == GeometryType.Point => EsriGeometryType.esriGeometryPoint
      case Some(t) if t == GeometryType.Polyline => EsriGeometryType.esriGeometryPolyline
      case Some(t) if t == GeometryType.Polygon => EsriGeometryType.esriGeometryPolygon
      case Some(t) if t == GeometryType.MultiPoint => EsriGeometryType.esriGeometryMultipoint
      case Some(_) | None => EsriGeometryType.esriGeometryNull
    }

    val builder = new CreateRequestBuilder(datasetName, geometryType, schema)
      .setNumOfShards(numShards)
      .setOidFieldName(specialColumnInfo.oidCol)
      .setRefreshInterval(-1)
      .setReplicationFactor(0)
      .setGeoShapePrecision("50km")

    // Aggregation styles are added only when the job flag is Some(true). The geometry type is read
    // from the unprojected input features. Points get the default geohash array, and other
    // geometries get the 4326 level-12 geohash placed in front of it.
    if (JobEnvironment.aggregationStyles.contains(true)) {
      val defaultAggregationStyles: Array[EsriGeoHash] = features.featureSchema.geometryType match {
        case Some(t) if t == GeometryType.Point => Defaults.DEFAULT_ESRI_GEO_HASHES_ARRAY
        case Some(_) => Defaults.DEFAULT_GEOHASH_4326_12 +: Defaults.DEFAULT_ESRI_GEO_HASHES_ARRAY
        case None => Array.empty
      }

      if (defaultAggregationStyles.nonEmpty) {
        val stylesAsJson = EsriGeoHashArray(defaultAggregationStyles).toJson
        log.debug("Including default aggregation styles: " + stylesAsJson)
        builder.setEsriGeoHashes(stylesAsJson)
      }
    }

    builder.build()
  }

  /**
    * Returns an elastic search field type given a spark field type.
    */
  private def toElasticFieldType(sparkType: DataType): String = sparkType match {
    // Spark types not listed here, such as DecimalType or nested types, raise a MatchError, which
    // aborts buildCreateRequest.
    case BooleanType => "boolean"
    case DateType | TimestampType => "date"
    case DoubleType => "double"
    case FloatType => "float"
    case IntegerType => "integer"
    case LongType => "long"
    case ByteType | ShortType => "short"
    case StringType => "string"
    case BinaryType => "binary"
  }

}
