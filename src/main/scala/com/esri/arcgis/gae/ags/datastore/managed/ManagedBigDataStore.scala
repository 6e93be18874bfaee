package com.esri.arcgis.gae.ags.datastore.managed

import com.esri.arcgis.bds._
import com.esri.arcgis.bds.elastic.BDSClientFactory
import com.esri.arcgis.discovery.json.JSONObject
import com.esri.arcgis.gae.ags.{AGSConfig, Cryptographer, DataItem}
import com.esri.arcgis.gae.io.bds.BigDbFeatureRDD
import com.esri.arcgis.gae.io.sql.QueryFilter
import com.esri.arcgis.gae.io.util.{IdentRule, SchemaRules}
import com.esri.arcgis.gae.l10n.LocalizableLogger
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.gae.GAContext
import org.json4s.DefaultFormats
import org.json4s.jackson.Serialization

import scala.util.{Failure, Success, Try}

/**
  * Represents a data store for big data GAE
  */
class ManagedBigDataStore(dataItem: DataItem, bdsInfo: ConnectionInfo)
  extends ManagedDataStore(dataItem) {

  /** Data source type.
    *
    * @return The data source type
    */
  def dataSourceTypeString = "spatiotemporal"

  /** Does a dataset or collection with the input name already exist within the data store?
    *
    * @param datasetName Name of dataset or collection
    * @return True if a dataset or collection already exists, otherwise false.
    */
  def exists(datasetName: String) = bdsClient.doesDataSourceExist(datasetName)

  /** Deletes a dataset or collection with the input name.
    *
    * @param datasetName Name of dataset or collection
    */
  def delete(datasetName: String): Try[String] = {
    val response = bdsClient.remove(datasetName, true)
    // A failed removal comes back as a Failure carrying the store's message. Success returns the
    // dataset name.
    if (response.hasFailed)
      Failure(new java.io.IOException(response.getFailureMessage))
    else
      Success(datasetName)
  }

  /** Create a data store writer that can write to a dataset or collection with the input name.
    *
    * @param datasetName Name of dataset or collection
    * @param features    FeatureRDD
    * @return Managed data store writer
    */
  def createWriter(datasetName: String, features: FeatureRDD): Try[ManagedDataStoreWriter] = Try(new ManagedBigDataStoreWriter(this, features, datasetName))

  /** Loads features as RDD from a data store.
    *
    * Pushes down input layer query filter properties to ElasticSearch, including where clause, spatial filter,
    * temporal filter, & field subset.
    *
    * @param ga          GAContext
    * @param datasetName Name of dataset or collection
    * @param queryFilter Query filter
    * @return FeatureRDD
    */
  def loadRDD(ga: GAContext, datasetName: String, queryFilter: Option[QueryFilter]): FeatureRDD = {
    // Push-down is on unless the configuration sets it to false. The debug lines below only report
    // the filter; it takes effect by being handed to BigDbFeatureRDD.
    if (ga.configuration.getBoolean(AGSConfig.INPUT_LAYER_QUERY_PUSHDOWN_ENABLED, true)) {
      queryFilter foreach { filter =>
        filter.fieldFilter.someFields foreach { fieldSubset =>
          log.debug(s"Pushing field subset [${fieldSubset.mkString(",")}] down to ES")
        }
        if (filter.whereClause.isDefined) {
          log.debug(s"Pushing SQL filter '${filter.whereClause.get.sql}' down to ES")
        }
        if (filter.filterExtent.isDefined) {
          log.debug(s"Pushing spatial extent filter '${filter.filterExtent.get}' down to ES")
        }
        if (filter.filterInterval.isDefined) {
          log.debug(s"Pushing temporal filter '${filter.filterInterval.get}' down to ES")
        }
      }
      BigDbFeatureRDD(ga, datasetName, queryFilter, getConnectionInfo)
    }
    else {
      log.debug("Input layer query push-down disabled")
      // With push-down off, no part of the query filter is passed to the reader.
      BigDbFeatureRDD(ga, datasetName, None, getConnectionInfo)
    }
  }

  /**
    * Returns the connection info.
    */
  def getConnectionInfo = bdsInfo

  override def schemaRules = ManagedBigDataStore.schemaRules

  /**
   * Lazy, so the client is created on first use rather than when the store is constructed.
   */
  private[managed] lazy val bdsClient = BDSClientFactory.getClient(getConnectionInfo)

  private lazy val log = LocalizableLogger.forClass[ManagedBigDataStore]
}

object ManagedBigDataStore extends ManagedDataStoreFactory[ManagedBigDataStore] {
  lazy val schemaRules = {
    val rule = IdentRule()
    SchemaRules(
      rule,
      IdentRule(
        firstCharPattern = Some(IdentRule.gdbDefaults.firstCharPattern),
        charPattern = Some(IdentRule.gdbDefaults.charPattern),
        reservedNames = IdentRule.gdbDefaults.reservedNames
      )
    )
  }

  val fullName = "Spatiotemporal Big Data Store"

  /** Create and return a managed data store instance.
    *
    * @param dataItem     Data item
    * @param cryptographer Cryptographer
    * @return Managed data store
    */
  def apply(dataItem: DataItem, cryptographer: Cryptographer) = {
    implicit val formats = DefaultFormats
    // The item info is serialized back to JSON text with json4s so that it can be read with
    // JSONObject. If dataItem.info is absent, the get throws here.
    val connInfo = parseConnectionInfo(new JSONObject(Serialization.write(dataItem.info.get)), cryptographer)
    new ManagedBigDataStore(dataItem, connInfo)
  }

  private def parseConnectionInfo(bdsJs: JSONObject, cryptographer: Cryptographer) = {
    val clusterName = bdsJs.getString("clusterName")
    val machines = getMachines(bdsJs)
    val (userName, password) = getAdminUser(bdsJs, cryptographer)
    val connInfo = new ConnectionInfo(clusterName, userName, password)

    // Machines are registered in the order they appear in the item JSON.
    machines foreach { machine =>
      connInfo.addMachine(machine.hostName, machine.tcpPort, machine.httpPort)
    }
    connInfo
  }

  private def getMachines(itemInfo: JSONObject) = {
    // creates Machine sequence from the json
    val machinesJson = itemInfo.getJSONArray("machines")
    if (machinesJson.length() < 0) throw new Exception("Invalid configuration")
    // Every entry of "machines" must be a JSON object, because any other entry fails the cast.
    val machines = for (x <- 0 until machinesJson.length()) yield machinesJson.get(x).asInstanceOf[JSONObject]
    machines map { machine =>
      // The item JSON holds ports as strings, so they are parsed with toInt. A non-numeric or
      // missing port throws, and the store is never built.
      new Machine(machine.getString("name"), machine.getString("transportPort").toInt, machine.getString("httpPort").toInt)
    }
  }

  private def getAdminUser(itemInfo: JSONObject, cryptographer: Cryptographer) = {
    val usersJson = itemInfo.getJSONArray("users")
    val users = for (x <- 0 until usersJson.length()) yield usersJson.get(x).asInstanceOf[JSONObject]
    // Only the first user whose role is exactly "admin" supplies the credentials, and the other
    // users are ignored. If there is no admin user, this throws "Configuration error" instead of
    // connecting without credentials.
    val adminUser = users.find(user => "admin".equals(user.getString("role")))

    adminUser.map { user =>
      (user.getString("username"), cryptographer.decryptWithPrefix(user.getString("password")))
    }.getOrElse(
      throw new Exception("Configuration error")
    )
  }
}
