/*
 * Writes a Spark feature RDD into a relational dataset over JDBC, either as a fresh write or as an
 * append to an existing table. In append mode the constructor compares the incoming schema with
 * the table's schema. It strips reserved, extra and mismatched fields, projects geometry when
 * spatial references differ, and adds edit-tracking values, leaving the result in _featuresToAdd.
 * writeOnce then writes each partition in batches through a DataStoreFeatureWriter and merges the
 * per-partition WriteResult builders. Object ids come from database-reserved ranges when
 * appending, or from zipWithUniqueId otherwise, and every reserve, release and seed call runs
 * through executeSql on its own short-lived connection.
 */
package com.esri.arcgis.gae.ags.datastore.managed

import com.esri.arcgis.gae.ags.datastore.{DataStoreAppendSchemaExtraMissingTimeType, DataStoreAppendSchemaMismatchedFields, DataStoreAppendSchemaMismatchedGeometryType, _}
import com.esri.arcgis.gae.gp.ClientMessages
import com.esri.arcgis.gae.io.datastore.{DataStoreConnInfo, DataStoreFeatureWriter, DataStoreWriterInfo}
import com.esri.arcgis.gae.l10n.LocalizableLogger
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.gae.util.GPUtil
import com.esri.arcgis.gae.UserMessages
import com.esri.arcgis.gae.ags.Messages
import com.esri.arcgis.st._
import java.sql.{Connection, DriverManager, ResultSet, Statement, Timestamp}
import org.apache.spark.AccumulatorParam
import scala.collection.mutable.ArrayBuffer

import scala.util.Try

/**
 * dataStore and features are transient, so the partition closure in writeOnce works from plain
 * fields such as connInfo, datasetName and metadata rather than from them.
 */
private[managed] class RelationalDataStoreWriter(@transient val dataStore: RelationalDataStore,
                                                 val datasetName:String,
                                                 @transient val features:FeatureRDD,
                                                 append:Boolean,
                                                 dataStoreWriterInfo: Option[DataStoreWriterInfo])
  extends ManagedDataStoreWriter {

  @transient private val log = LocalizableLogger.forClass[RelationalDataStoreWriter]
  /**
   * Starts as the input RDD and is reassigned step by step during append validation; in a fresh
   * write it stays the input unchanged.
   */
  @transient private var _featuresToAdd = features

  /**
   * Read once when the writer is built so it can travel with the writer to executors, where
   * dataStore is not available.
   */
  private val connInfo = dataStore.getJdbcInfo

  if (append) {
    log.debug("Appending features.")
    // Making sure that field types are consistent.
    log.debug("Getting schema from input layer.")
    // Appending needs specialColumnInfo because the oid, geometry and time column names that are
    // filtered out below come from it.
    if (dataStoreWriterInfo.isEmpty || dataStoreWriterInfo.get.specialColumnInfo.isEmpty)
      throw new UnsupportedOperationException("Appending without access to feature service is not supported.")
    val specialColumnInfo = dataStoreWriterInfo.get.specialColumnInfo.get

    val currentFeatureSchema = WriteUtils.getFeatureSchemaFromRelationalDataStore(dataStore, datasetName, specialColumnInfo)
    val appendFeatureSchema = features.featureSchema

    // Filter out oid, geometry, time and editor tracking fields from schemas before comparing:
    val geometryFieldName = specialColumnInfo.geometryCol
    val startFieldName = specialColumnInfo.startTime
    val endFieldName = specialColumnInfo.endTime
    val oidFieldName = specialColumnInfo.oidCol
    val filterFieldNameList: ArrayBuffer[String] = ArrayBuffer[String](oidFieldName, startFieldName, endFieldName, geometryFieldName)

    // Edit-tracking columns join the filter list so they are left out of the comparison; their
    // values are supplied by the writer at the end of the constructor.
    val editTrackingEnabled = dataStoreWriterInfo.get.editTrackingInfo match {
      case Some(trackingInfo) =>
        filterFieldNameList += trackingInfo.creationDateField
        filterFieldNameList += trackingInfo.creatorField
        filterFieldNameList += trackingInfo.editDateField
        filterFieldNameList += trackingInfo.editorField
        true
      case None =>
        false
    }

    val currentFeatureSchemaAttributesFiltered = currentFeatureSchema.attributes.filterNot(x => filterFieldNameList.exists(y => x.name.equalsIgnoreCase(y)))
    // A null or blank geometry or start-time column name turns the table's geometry or time into
    // None, so the later match treats the table as having none.
    val currentFeatureSchemaFilteredGeo = if (geometryFieldName != null && !geometryFieldName.trim.isEmpty) currentFeatureSchema.geometry else None
    val currentFeatureSchemaFilteredTime = if (startFieldName != null && !startFieldName.trim.isEmpty) currentFeatureSchema.time else None
    val currentFeatureSchemaFiltered = currentFeatureSchema.copy(
      attributes = currentFeatureSchemaAttributesFiltered,
      geometry = currentFeatureSchemaFilteredGeo,
      time = currentFeatureSchemaFilteredTime)

    // Names are compared case-insensitively, so an input field "OBJECTID" matches an oid column
    // "objectid"; such input fields are stripped up front with a warning.
    val rdsExtraFields = appendFeatureSchema.attributeNames.filter(x => filterFieldNameList.exists(y => x.equalsIgnoreCase(y)))
    if (rdsExtraFields.nonEmpty) {
      _featuresToAdd = WriteUtils.stripFromFeatures(_featuresToAdd, fieldsToStrip = Some(rdsExtraFields), stripGeometryField = None, stripTimeField = None)
      UserMessages.warn(ClientMessages.APPEND_FIELDS_NOT_APPENDED(rdsExtraFields))
    }
    // Taken from the stripped RDD, so the reserved fields removed just above are already gone.
    val appendFeatureSchemaAttributesFiltered = _featuresToAdd.featureSchema.attributes.filterNot(x => filterFieldNameList.exists(y => x.name.equalsIgnoreCase(y)))

    val appendFeatureSchemaAttributesAdjusted = GPUtil.correctNames(appendFeatureSchemaAttributesFiltered, currentFeatureSchema.attributeNames)
    // Geometry and time are taken from the original input schema; only the attribute list is
    // replaced by the adjusted names.
    val appendFeatureSchemaAdjusted = FeatureSchema(appendFeatureSchemaAttributesAdjusted, appendFeatureSchema.geometry, appendFeatureSchema.time)
    _featuresToAdd = FeatureRDD(_featuresToAdd, appendFeatureSchemaAdjusted)

    // Check for missing or extra fields in append dataset, but just warn that they will not be populated:
    val currentSchemaAttributeNames = currentFeatureSchemaFiltered.attributeNames.toSet
    val appendingAttributeNames = appendFeatureSchemaAdjusted.attributeNames.toSet
    val intersectionOfFieldNames = currentSchemaAttributeNames.intersect(appendingAttributeNames).toSeq
    // Example: table {a, b, c} and input {b, c, d} give intersection {b, c}, missing {a} and extra
    // {d}. Missing fields only warn, while extra fields are warned about here and stripped further
    // down.
    val missingFields = (currentSchemaAttributeNames -- intersectionOfFieldNames).toSeq
    val extraFields = (appendingAttributeNames -- intersectionOfFieldNames).toSeq
    if (missingFields.nonEmpty) {
      UserMessages.warn(ClientMessages.APPEND_MISSING_FIELDS(missingFields))
    }
    if (extraFields.nonEmpty) {
      UserMessages.warn(ClientMessages.APPEND_EXTRA_FIELDS(extraFields))
    }
    // Give up if there are no matching fields
    if (intersectionOfFieldNames.isEmpty) {
      throw DataStoreAppendSchemaNoMatchingFields()
    }

    // Find fields with mismatched types or nullability
    val mismatchedFieldsWithReasons = WriteUtils.findMismatchedFields(appendFeatureSchemaAdjusted, currentFeatureSchemaFiltered)
    // Warn about type mismatches, fail on nullability mismatches
    if (mismatchedFieldsWithReasons.nonEmpty) {
      // Type mismatches only warn, but every nullability mismatch is reported before the single
      // throw, so the user sees all of them at once.
      var foundError = false
      mismatchedFieldsWithReasons foreach { case (fieldName, reasons) =>
        reasons foreach {
          case WriteUtils.TypeMismatch(e, a) =>
            UserMessages.warn(ClientMessages.SCHEMA_MISMATCHED_FIELD_TYPE(fieldName, WriteUtils.convertDataTypeString(e), WriteUtils.convertDataTypeString(a)))
          case WriteUtils.NullabilityMismatch(e, a) =>
            foundError = true
            UserMessages.error(ClientMessages.SCHEMA_MISMATCHED_NULLABILITY(fieldName, e, a))
        }
      }
      if (foundError) {
        throw DataStoreAppendSchemaMismatchedFields()
      }
    }
    // Once the throw above has passed, any remaining mismatch reason is a type mismatch, and its
    // field is stripped along with the extra fields.
    val stripFields = extraFields.nonEmpty || mismatchedFieldsWithReasons.nonEmpty

    // Check geometry compatibility
    val (stripGeometry, projectAppending) = (currentFeatureSchemaFiltered.geometry, appendFeatureSchemaAdjusted.geometry) match {
      case (Some(currentGeometry), Some(appendGeometry)) =>

        if (currentGeometry.geometryType != appendGeometry.geometryType)
          throw DataStoreAppendSchemaMismatchedGeometryType(currentGeometry.geometryType, appendGeometry.geometryType)

        val needToProject = (currentGeometry.spatialReference, appendGeometry.spatialReference) match {
          case (Some(c), Some(a)) =>
            c != a
          case (Some(_), None) =>
            // Hopefully, this is not going to happen
            true
          case _ =>
            false
        }
        (false, needToProject)
      case (None, Some(appendGeometry)) =>
        throw DataStoreAppendSchemaExtraMissingGeometryType("None", appendGeometry.geometryType.toString)
      case (Some(currentGeometry), None) =>
        throw DataStoreAppendSchemaExtraMissingGeometryType(currentGeometry.geometryType.toString, "None")
      case (None, None) =>
        (false, false)
    }
    // Time types must match; every branch that does not throw yields false.
    val stripTime = (currentFeatureSchemaFiltered.time, appendFeatureSchemaAdjusted.time) match {
      case (Some(currentTime), Some(appendTime)) =>
        if (currentTime.timeType != appendTime.timeType)
          throw DataStoreAppendSchemaMismatchedTimeType(currentTime.timeType, appendTime.timeType)
        else
          false
      case (None, Some(appendTime)) =>
        throw DataStoreAppendSchemaExtraMissingTimeType("None", appendTime.timeType.toString)
      case (Some(currentTime), None) =>
        throw DataStoreAppendSchemaExtraMissingTimeType(currentTime.timeType.toString, "None")
      case (None, None) =>
        false
    }
    if (projectAppending) {
      // projectAppending is true only when the table's geometry has a spatial reference, which is
      // what the .get calls here and on the next line depend on.
      log.debug(s"Projecting append layer to sref ${currentFeatureSchema.geometry.get.spatialReference.get.getID} from ${_featuresToAdd.featureSchema.geometry.get.spatialReference.map(_.getID).getOrElse("none")}")
      _featuresToAdd = GPUtil.projectIfPossible(_featuresToAdd, currentFeatureSchema.geometry.get.spatialReference)
    }
    _featuresToAdd =
      if (stripFields) {
        val fieldsToStrip = {
          val mismatchedFields = mismatchedFieldsWithReasons.keys.toSeq
          // Includes fields that only warned on a type mismatch, so their values are dropped
          // rather than written with the wrong type.
          extraFields ++ mismatchedFields
        }
        WriteUtils.stripFromFeatures(_featuresToAdd, fieldsToStrip = Some(fieldsToStrip), stripGeometryField = Some(stripGeometry), stripTimeField = Some(stripTime))
      }
      else WriteUtils.stripFromFeatures(_featuresToAdd, fieldsToStrip = None, stripGeometryField = Some(stripGeometry), stripTimeField = Some(stripTime))

    //populate edit tracking fields in input layer with current time and user info
    if (editTrackingEnabled) {
      log.debug("editor tracking is enabled on input layer.")
      val schema = _featuresToAdd.featureSchema
      val editTrackingInfo = dataStoreWriterInfo.get.editTrackingInfo.get
      val attributes = schema.attributes

      // The order of these four columns must match the order of values built on the row-mapping
      // line below: creation date, creator, edit date, editor.
      val fields = Seq(new Attribute(editTrackingInfo.creationDateField, AttributeDataType.Date, true)
        , new Attribute(editTrackingInfo.creatorField, AttributeDataType.String, true)
        , new Attribute(editTrackingInfo.editDateField, AttributeDataType.Date, true)
        , new Attribute(editTrackingInfo.editorField, AttributeDataType.String, true))
      val updatedFields = schema.attributes ++ fields
      val updatedSchema = new FeatureSchema(updatedFields, schema.geometry, schema.time)

      _featuresToAdd = FeatureRDD(
        _featuresToAdd.map { feature =>
          // The timestamp is taken per feature on the executor, so creation and edit dates match
          // within one feature but may differ between features.
          val editTime = new Timestamp(System.currentTimeMillis)
          val newValues = Array[Any](editTime, dataStoreWriterInfo.get.user, editTime, dataStoreWriterInfo.get.user)
          feature.withAttributesAppended(newValues)
        },
        updatedSchema)
    }
  }

  /**
   * Declared after the append block, so it reflects the final _featuresToAdd and is what each
   * partition's DataStoreFeatureWriter is opened with.
   */
  private val metadata = _featuresToAdd.metadata

  // Gives back the reserved object ids that were not used
  def releaseUsedObjectIds(oidRange: ReservedObjectIdRange, numUsedOids: Int, regId: Int): Unit = {
    if (numUsedOids < oidRange._numObtainedIds) {
      val releaseOidBase = oidRange._baseId + numUsedOids
      val oidReleaseNum = oidRange._numObtainedIds - numUsedOids
      releaseOids(releaseOidBase, oidReleaseNum, connInfo, regId)
    }
  }

  /**
   * Both by-name blocks run inside the try, so an exception from block also triggers the replay or
   * failure report.
   */
  def attemptToWriteFeature(wf: Feature, builder: WriteResult.PartialBuilder, dsfw: DataStoreFeatureWriter,
                            writeFeatureBuffer: Array[Feature], batchingEnabled: Boolean, writeFeatureIndex: Int)
                           (writeBlock: => Any)(block: => Any): Boolean = {
    // block runs only if writeBlock did not throw. False when it threw, after the batch up to
    // writeFeatureIndex was replayed one by one, or the feature was reported as failed.
    try {
      writeBlock
      block
      true
    } catch {
      case t: Throwable =>
        // Handle write error
        if (batchingEnabled) { writeFeaturesOneByOne(builder, dsfw, writeFeatureBuffer, writeFeatureIndex) }
        else { builder.writeFailed(wf, Some(t)) }
        false
    }
  }

  def writeFeaturesOneByOne(builder: WriteResult.PartialBuilder, dsfw: DataStoreFeatureWriter,
                            writeFeatureBuffer: Array[Feature], writeSize: Int): Unit = {
    // The range is inclusive, so writeSize is the index of the last slot to replay; 4 replays five
    // slots. A failure is recorded for that feature only and the loop continues.
    for (index <- 0 to writeSize) {
      val wf = writeFeatureBuffer(index)
      try { // Write feature
        // The id is read back from the feature, where writeOnce set it with withId.
        dsfw.writeFeature(wf, wf.getId.asInstanceOf[Long])
        builder.writeSucceeded(wf)
      } // Handle write error
      catch { case t: Throwable => builder.writeFailed(wf, Some(t)) }
    }
  }

  override def writeOnce(): Try[WriteResult] = Try {
    // OidAccumulator keeps the largest value added. It stays negative when no feature is written,
    // and the seeding step checks for that.
    val accumMaxId = _featuresToAdd.sparkContext.accumulator(-9L)(new OidAccumulator)

    // Looked up once on the driver and captured by the partition closure for every reserve and
    // release call.
    val regIdNum = getRegistrationID(connInfo)

    //provide settings for enabling batching and configuring batch size
    val enableBatching: Boolean = true //batching is always enabled
    val batchSize: Option[Int] = if (enableBatching) Some(5) else None // batching is always done with this batch size
    var writeFeatureIndex: Int = 0
    // Each Spark task works on its own deserialized copy of this buffer, so partitions never share
    // slots.
    val writeFeatureBuffer: Array[Feature] = new Array[Feature](batchSize.getOrElse(1))
    val reserveBatchSize = 10000
    val specialColumnInfo = dataStoreWriterInfo match {
      case Some(dswi) => dswi.specialColumnInfo
      case None => None
    }

    // zipWithUniqueId ids are unique across partitions but not contiguous. Each partition yields
    // exactly one builder, so collect returns one per partition.
    val partials = _featuresToAdd.zipWithUniqueId().mapPartitions {
      iter =>
        val builder = new WriteResult.PartialBuilder()

        // Open feature writer
        val dsfw = new DataStoreFeatureWriter(datasetName, metadata, connInfo, specialColumnInfo = specialColumnInfo, batchSize = batchSize)

        // Append or increment write id
        val reservedOids = if (append) reserveOids(reserveBatchSize, connInfo, regIdNum) else null
        var oidIncrement = 0L
        // As in the writer, once a batch has failed each later feature is sent on its own.
        var batching = enableBatching

        try {
          iter.foreach {
            case (ft, id) =>
              val oid = if (append) {
                // Once the range is used up, a new one is copied into the same object and the
                // counter restarts. Example: after 10000 features the counter reaches 10000 and
                // the next feature gets the new base id.
                if (oidIncrement >= reservedOids._numObtainedIds) {
                  reservedOids.setValuesFromReservedObjectIdRange(reserveOids(reserveBatchSize, connInfo, regIdNum))
                  oidIncrement = 0L
                }
                reservedOids._baseId + oidIncrement
              } else id + 1L

              val wf = ft.withId(oid)

              // Write feature
              writeFeatureBuffer(writeFeatureIndex) = wf
              // The slot is filled before the write, so a failed batch replay includes this
              // feature.
              val written = attemptToWriteFeature(wf, builder, dsfw, writeFeatureBuffer, batching, writeFeatureIndex) {
                dsfw.writeFeature(wf, wf.getId.asInstanceOf[Long])
              } {
                if (!append)
                  accumMaxId += oid
                // A batched feature is reported once its batch is sent, by the write of the
                // batch's last slot.
                if (!batching) builder.writeSucceeded(wf)
                else if (writeFeatureIndex == batchSize.getOrElse(1) - 1) writeFeatureBuffer.foreach(builder.writeSucceeded)
                oidIncrement = oidIncrement + 1
                // The index wraps through 0..4, overwriting the oldest slot as the next batch
                // starts.
                writeFeatureIndex = (writeFeatureIndex + 1) % batchSize.getOrElse(1)
              }
              // A failed batch was replayed and reported one by one, this feature's id with it.
              if (!written && batching) {
                oidIncrement = oidIncrement + 1
                writeFeatureIndex = 0
                batching = false
              }
          }
          // Flush the features still buffered in the writer, the slots before writeFeatureIndex
          attemptToWriteFeature(writeFeatureBuffer(0), builder, dsfw, writeFeatureBuffer, batching, writeFeatureIndex - 1) {
            dsfw.flush()
          } {
            // Reports only the slots filled since the last full batch. Example: 12 features report
            // two batches at slot 4, leaving the index at 2, so slots 0 and 1 are reported here.
            // An index of 0 reports nothing.
            if (batching) writeFeatureBuffer.take(writeFeatureIndex).foreach(builder.writeSucceeded)
          }
          // Commits only after the flush, so buffered features are included in the transaction.
          dsfw.commit()
        } catch {
          case t: Throwable =>
            // Rolls back the partition's writes and rethrows so the Spark task fails.
            dsfw.rollback()
            throw t
        } finally {
          // Closing and releasing unused ids happen on success and failure alike. Because the
          // counter restarts with each new range, only ids from the current range are returned.
          dsfw.close()
          if (append) {
            releaseUsedObjectIds(reservedOids, oidIncrement.toInt, regIdNum)
          }
        }
        Seq(builder).iterator
    }.collect()
    // After a fresh write, seeds the table's id generator with the largest id written. This is
    // skipped when the accumulator kept its negative start.
    if (!append) {
      val maxOid = accumMaxId.value
      if (maxOid >= 0L) setOidSeed(maxOid, dataStore.getJdbcInfo, regIdNum)
    }
    WriteResult.build(partials)
  }

  case class ExecuteStatementInfo(jdbcConn: Connection, statement: Statement, resultSet: ResultSet)

  /**
   * Each call loads the driver and opens its own non-pooled connection with autocommit off. It
   * commits only when commit is true and rolls back on error only when rollbackOnError is set. The
   * result set, statement and connection are closed in that order whatever the outcome.
   */
  def executeSql[R](sql: String, rollbackOnError : Boolean = false, commit: Boolean = true)(block: (ResultSet) => R): R = {
    var jdbcConnection : Connection = null
    var statement: Statement = null
    var resultSet: ResultSet = null

    //connect to non-pooled jdbc connection
    try {
      Class.forName(connInfo.driver)
      jdbcConnection = DriverManager.getConnection(connInfo.url, connInfo.user, connInfo.password)
      jdbcConnection.setAutoCommit(false)
      statement = jdbcConnection.createStatement()
      resultSet = statement.executeQuery(sql)
      val result = block(resultSet)
      if(commit) { jdbcConnection.commit()}
      result
    } catch {
      case t: Throwable => if(rollbackOnError && jdbcConnection != null){jdbcConnection.rollback()}
        throw(t)
    } finally {
      if (resultSet != null) resultSet.close()
      if (statement != null) statement.close()
      if (jdbcConnection != null) jdbcConnection.close()
    }
  }

  /**
   * Mutable, so the partition loop can refill the same object in place when a range runs out.
   */
  class ReservedObjectIdRange {
    var _baseId: Int = _
    var _numObtainedIds: Int = _

    def this(baseId: Int, numObtainedIds: Int) {
      this()
      _baseId = baseId
      _numObtainedIds = numObtainedIds
    }

    def this(range: ReservedObjectIdRange) {
      this()
      _baseId = range._baseId
      _numObtainedIds = range._numObtainedIds
    }

    def setBaseId(newBaseId: Int): Unit = {
      _baseId = newBaseId
    }

    def setNumObtainedIds(newNumObtainedIds: Int): Unit = {
      _numObtainedIds = newNumObtainedIds
    }

    def setValuesFromReservedObjectIdRange(range: ReservedObjectIdRange): Unit = {
      _baseId = range._baseId
      _numObtainedIds = range._numObtainedIds
    }
  }

  private def getRegistrationID(connInfo: DataStoreConnInfo): Int = {
    val user = connInfo.user
    val tableName = {
      // Drops an owner prefix before the lookup: "db.owner.parcels" with user "owner" splits on
      // "owner." and keeps "parcels". Without "owner." in the name, the whole dataset name is
      // used.
      if (datasetName.contains(user)) {
        datasetName.split(java.util.regex.Pattern.quote(user + ".")).last
      } else {
        datasetName
      }
    }
    // Escape single quotes so the names stay inside the SQL string literals
    val quotedTableName = tableName.replace("'", "''")
    val quotedUser = user.replace("'", "''")
    // Both names are lowercased in the query, so the lookup is case-insensitive on the stored
    // values.
    val regIdSql = s"""SELECT registration_id from sde.sde_table_registry where table_name = LOWER('$quotedTableName') and owner = LOWER('$quotedUser')"""
    log.debug(regIdSql.substring(0, regIdSql.length - 12) + " ...")
    executeSql(regIdSql, rollbackOnError = false) {
      resultSet =>
        // No matching registry row is reported as an internal error rather than a default id.
        if (!resultSet.next) throw Messages.AGS_INTERNAL_ERROR("Could not get Registration Id").asException
        resultSet.getInt("registration_id")
    }
  }

  private def reserveOids(reserveNum: Long, connInfo: DataStoreConnInfo, regIdNum: Int): ReservedObjectIdRange = {
    val user = connInfo.user
    // The id function's name is built from the registration id under the user's schema. Its single
    // row holds a status code, the base id and the number of ids granted.
    val reserveOidsSql = s"""SELECT sql_code,o_base_id,o_num_obtained_ids from $user.i${regIdNum}_get_ids(2,$reserveNum)"""
    executeSql(reserveOidsSql, rollbackOnError = true) {
      resultSet =>
        if (!resultSet.next) throw Messages.AGS_INTERNAL_ERROR("Could not reserve object ID range and retrieve result").asException
        else {
          val sqlCode = resultSet.getInt(1)
          val baseId = resultSet.getInt(2)
          val numIds = resultSet.getInt(3)
          // Any nonzero status code fails, even when a base id and count were returned.
          if (sqlCode != 0)
            throw Messages.AGS_INTERNAL_ERROR(s"An error occurred trying to reserve object ids. Requested server Amount: $reserveNum, SQL return code: $sqlCode, Returned base id: $baseId, Number of object ids reserved: $numIds").asException
          else {
              new ReservedObjectIdRange(baseId, numIds)
          }
        }
    }
  }

  private def releaseOids(baseId: Long, releaseNum: Long, connInfo: DataStoreConnInfo, regIdNum: Int): Unit = {
    val user = connInfo.user
    // Returns releaseNum ids starting at baseId through the same registration-specific function
    // family.
    val returnOidsSql = s"""SELECT i${regIdNum}_return_ids from $user.i${regIdNum}_return_ids(2,$baseId,$releaseNum)"""
    executeSql(returnOidsSql, rollbackOnError = true) {
      resultSet =>
        // The function is expected to return a row; an empty result is treated as a failed
        // release.
        if (!resultSet.next) throw Messages.AGS_INTERNAL_ERROR("Could not release unused object IDs").asException
    }
  }

  /**
   * Calls the id-reserving function with maxId as the requested amount, so that amount of ids is
   * consumed past the ones already written.
   */
  private def setOidSeed(maxId: Long, connInfo: DataStoreConnInfo, regIdNum: Int): Unit = {
  val user = connInfo.user
  val seedIdSql = s"""SELECT sql_code,o_base_id,o_num_obtained_ids from $user.i${regIdNum}_get_ids(2,$maxId)"""
  log.debug(seedIdSql.substring(0, 44) + " ... " + seedIdSql.substring(seedIdSql.length - (13 + maxId.toString.length + regIdNum.toString.length), seedIdSql.length))
  executeSql(seedIdSql, rollbackOnError = true) {
    resultSet =>
      if (!resultSet.next) throw Messages.AGS_INTERNAL_ERROR("Could not reserve object ID range and retrieve result").asException
      else {
        val sqlCode = resultSet.getInt(1)
        val baseId = resultSet.getInt(2)
        val numIds = resultSet.getInt(3)
        // Fails when fewer ids than requested were granted, not only on a nonzero status code.
        if (sqlCode != 0 || numIds < maxId)
          throw Messages.AGS_INTERNAL_ERROR(s"An error occurred trying to reserve object ids. Requested server Amount: $maxId, SQL return code: $sqlCode, Returned base id: $baseId, Number of object ids reserved: $numIds").asException
      }
  }
}

  // Keeps the largest object id seen
  class OidAccumulator extends AccumulatorParam[Long] {
    /**
     * Both combining methods take the maximum, so the result is the same in any merge order across
     * tasks.
     */
    override def addAccumulator(r: Long, t: Long): Long = if (t > r) t else r

    override def addInPlace(r1: Long, r2: Long): Long = if (r2 > r1) r2 else r1

    /**
     * Each task starts from the driver's initial value, which works with a maximum because the
     * start is below any real id.
     */
    override def zero(initialValue: Long): Long = initialValue
  }
}
