/*
 * Writes a FeatureRDD into a managed geodatabase dataset over JDBC, then advances the dataset's
 * object ID seed past the largest ID used. writeOnce gives each feature a unique Long from
 * zipWithUniqueId. Each partition writes its features through its own DataStoreFeatureWriter,
 * records per-feature outcomes in a PartialBuilder, and commits once. An OidAccumulator carries
 * the maximum written ID back to the driver, which calls setOidSeed only if some ID was written.
 * WriteResult.build then merges the collected builders, and any exception becomes a Failure.
 */
package com.esri.arcgis.gae.ags.datastore.managed

import java.sql.DriverManager

import com.esri.arcgis.gae.ags.Messages
import com.esri.arcgis.gae.ags.datastore.managed.WriteResult.PartialBuilder
import com.esri.arcgis.gae.io.datastore.{DataStoreConnInfo, DataStoreFeatureWriter}
import com.esri.arcgis.gae.l10n.LocalizableLogger
import com.esri.arcgis.gae.rdd._
import org.apache.spark.AccumulatorParam

import scala.util.Try

private[managed] class GDBManagedDataStoreWriter(@transient val dataStore: GDBManagedDataStore,
                                                 val datasetName: String,
                                                 @transient val features: FeatureRDD)
  extends ManagedDataStoreWriter {

  @transient private val log = LocalizableLogger.forClass[GDBManagedDataStoreWriter]
  /**
   * Copied on the driver because the transient features field is not restored when the instance is
   * deserialized on executors.
   */
  private val metadata = features.metadata

  override def writeOnce(): Try[WriteResult] = Try {
    val connInfo = dataStore.getJdbcInfo()
    // Tracks the largest object ID written; stays negative when nothing was written
    val accumMaxId = features.sparkContext.accumulator[Long](-9L)(new OidAccumulator)
    // zipWithUniqueId makes IDs unique but not contiguous: with 2 partitions, partition 0 gets
    // 0,2,4 and partition 1 gets 1,3,5. The seed therefore follows the maximum ID rather than the
    // count of features.
    val partials = features.zipWithUniqueId().mapPartitions({ iter =>
      val builder = new PartialBuilder
      val dsfw = new DataStoreFeatureWriter(datasetName, metadata, connInfo)
      try {
        // A feature whose write throws is recorded as failed and skipped, and the partition still
        // commits the others.
        iter.foreach { case (ft, id) =>
          try {
            dsfw.writeFeature(ft, id)
            // Only IDs whose writeFeature call returned reach the maximum. Taking a maximum also
            // gives the same result if a retried task adds an ID twice.
            accumMaxId += id
            builder.writeSucceeded(ft)
          } catch {
            case cause: Throwable => builder.writeFailed(ft, Some(cause))
          }
        }
        dsfw.commit()
      } catch {
        // Failures outside the per-feature catch, such as in commit, roll back the whole partition
        // and fail the job.
        case cause: Throwable =>
          dsfw.rollback()
          throw cause
      } finally {
        dsfw.close()
      }
      // One builder per partition, so collect returns as many builders as there are partitions.
      Seq(builder).iterator
    }).collect()

    val maxOid = accumMaxId.value
    if (maxOid >= 0) setOidSeed(maxOid, dataStore.getJdbcInfo())
    WriteResult.build(partials)
  }

  private def setOidSeed(maxId: Long, connInfo: DataStoreConnInfo): Unit = {
    val user = connInfo.user
    val regIdSql = "SELECT registration_id from sde.sde_table_registry where table_name = LOWER(?)" +
      " and owner = LOWER(?)"
    log.debug(regIdSql.substring(0, regIdSql.length - 12) + " ...")

    var jdbcConn: java.sql.Connection = null
    var statement: java.sql.Statement = null
    var regIdStatement: java.sql.PreparedStatement = null
    var resultSet: java.sql.ResultSet = null
    try {
      Class.forName(connInfo.driver)
      jdbcConn = DriverManager.getConnection(connInfo.url, connInfo.user, connInfo.password)
      jdbcConn.setAutoCommit(false)

      statement = jdbcConn.createStatement()

      regIdStatement = jdbcConn.prepareStatement(regIdSql)
      regIdStatement.setString(1, datasetName)
      regIdStatement.setString(2, user)
      resultSet = regIdStatement.executeQuery()
      // Without a registry row for this table and owner, the call fails before any ID range is
      // reserved.
      if (!resultSet.next()) throw new RuntimeException("Could not select registration ID")
      val regIdNum = resultSet.getInt("registration_id")

      val seedIdSql = "SELECT sql_code,o_base_id,o_num_obtained_ids from " + user + ".i" + regIdNum + "_get_ids(2," +
        maxId + ")"
      log.debug(seedIdSql.substring(0, 44) + " ... " + seedIdSql.substring(seedIdSql.length - 13 - maxId.toString.length -
        regIdNum.toString.length))

      if (resultSet != null) resultSet.close()
      resultSet = statement.executeQuery(seedIdSql)
      if (!resultSet.next()) {
        throw new RuntimeException("Could not reserve object ID range and retrieve result")
      }
      val sqlCode = resultSet.getInt(1)
      val baseId = resultSet.getInt(2)
      val numIds = resultSet.getInt(3)
      // The function returns a status, a base ID and the number of IDs obtained. For example,
      // maxId 500 with 400 IDs obtained throws, and the transaction is rolled back.
      if (sqlCode != 0 || numIds < maxId) {
        throw new RuntimeException(s"Could not reserve object ID range ($maxId) [$sqlCode, $baseId, $numIds]")
      }

      jdbcConn.commit()

    } catch {
      // Failures are rolled back, logged and rethrown, so writeOnce fails rather than leave the
      // object id seed behind the written ids.
      case cause: Throwable =>
        if (jdbcConn != null) jdbcConn.rollback()
        log.warn(Messages("RELATIONAL_OUTPUT_ERROR", Map("datasetName" -> datasetName, "reason" -> cause.getMessage)))
        throw cause
    } finally {
      if (resultSet != null) resultSet.close()
      if (regIdStatement != null) regIdStatement.close()
      if (statement != null) statement.close()
      if (jdbcConn != null) jdbcConn.close()
    }
  }

  // Accumulates the maximum of the added values
  class OidAccumulator extends AccumulatorParam[Long] {
    /**
     * Both merges keep the larger value. zero returns the initial value, so each task starts from
     * the same negative start, which any written ID exceeds.
     */
    override def addAccumulator(r: Long, t: Long): Long = if (t > r) t else r

    override def addInPlace(r1: Long, r2: Long): Long = if (r2 > r1) r2 else r1

    override def zero(initialValue: Long): Long = initialValue
  }

}
