/*
 * Exposes a relational data store, described by a data item's info JSON, as a ManagedDataStore.
 * The companion's apply turns that info into a JSONObject. Construction then decrypts the JDBC
 * password and opens and closes a test connection, so a store that cannot be reached fails when it
 * is created. Dataset checks, deletes and creation go through a workspace helper built from the
 * connection string, and writing is handed to RelationalDataStoreWriter.
 */
package com.esri.arcgis.gae.ags.datastore.managed

import java.sql.DriverManager

import com.esri.arcgis.discovery.json.JSONObject
import com.esri.arcgis.gae.ags.{Cryptographer, DataItem}
import com.esri.arcgis.gae.gp.result.RelationalLayerDefinitionBuilder
import com.esri.arcgis.gae.gp.util.GdbWorkspaceHelper
import com.esri.arcgis.gae.io.datastore.DataStoreWriterInfo
import com.esri.arcgis.gae.io.datastore.DataStoreConnInfo
import com.esri.arcgis.gae.io.util.{IdentRule, SchemaRules}
import com.esri.arcgis.gae.rdd.FeatureRDD
import org.json4s.DefaultFormats
import org.json4s.jackson.Serialization._

import scala.util.Try

/**
 * The constructor is private, so instances come only from the companion's apply; the constructor
 * throws if the driver fails to load or the test connection fails.
 */
class RelationalDataStore private (
    dataItem: DataItem,
    dataStoreInfo: JSONObject,
    cryptographer: Cryptographer)
  extends ManagedDataStore {

  // Fail fast: test JDBC connection upfront
  testJdbcConnection()

  def getConnectionString(): String = dataStoreInfo.getString("connectionString")

  def getJdbcInfo(): DataStoreConnInfo = {
    val jdbcConnInfo = dataStoreInfo.getJSONObject("JDBCConnection")
    val password = jdbcConnInfo.getString("password")
    // The stored password is encrypted, so it is decrypted here on every call.
    val clearPw = cryptographer.decryptWithPrefix(password)
    DataStoreConnInfo(jdbcConnInfo.getString("driverClassName"), jdbcConnInfo.getString("url"), jdbcConnInfo.getString("username"), clearPw)
  }

  override def dataStoreType = ManagedDataStore.Type.Relational

  override def layerDefinitionBuilder = Some(new RelationalLayerDefinitionBuilder(this))

  override def exists(datasetName: String): Boolean = workspaceHelper.exists(datasetName)

  /**
   * On success the result carries the deleted dataset's name; any exception from the helper
   * becomes a Failure.
   */
  override def delete(datasetName: String): Try[String] = Try {
    workspaceHelper.delete(datasetName)
    datasetName
  }

  /**
   * The writer is built only after the dataset item is created (unless appending); any error there
   * becomes a Failure.
   */
  override def createWriter(datasetName: String, features: FeatureRDD, append: Boolean,
                            dataStoreWriterInfo: Option[DataStoreWriterInfo]): Try[ManagedDataStoreWriter] = {
    Try {
      // When appending, the dataset already exists, so no item is created.
      if (!append) workspaceHelper.createDatasetItem(datasetName, features.metadata)
    } map { _ =>
      new RelationalDataStoreWriter(this, datasetName, features, append, dataStoreWriterInfo)
    }
  }

  private case class ItemInfo()

  override def schemaRules: SchemaRules = {
    // Identifiers: at most 31 chars, starting with a letter or '_', followed by letters, digits or '_'
    val identRule = IdentRule(Some(31), Some("""[\p{L}_]""".r), Some("""[\p{L}0-9_]""".r), None, escapeChar = '_')
    SchemaRules(identRule, identRule)
  }

  /**
   * Lazy, so the helper is built only on the first dataset operation, not during the constructor's
   * JDBC test.
   */
  lazy private val workspaceHelper = GdbWorkspaceHelper.fromSdeConnectionString(getConnectionString())

  private def testJdbcConnection(): Unit = {
    // Load driver and test connection
    val connInfo = getJdbcInfo()
    // The driver class is loaded first so DriverManager can resolve the URL.
    Class.forName(connInfo.driver)
    DriverManager.getConnection(connInfo.url, connInfo.user, connInfo.password).close()
  }
}

object RelationalDataStore extends ManagedDataStoreFactory[RelationalDataStore] {
  override val typeString = "relational"
  override val fullName = "Relational Data Store"

  def apply(dataItem: DataItem, cryptographer: Cryptographer): RelationalDataStore = {
    implicit val formats = DefaultFormats
    // Throws NoSuchElementException if the item has no info.
    new RelationalDataStore(dataItem, new JSONObject(write(dataItem.info.get)), cryptographer)
  }
}
