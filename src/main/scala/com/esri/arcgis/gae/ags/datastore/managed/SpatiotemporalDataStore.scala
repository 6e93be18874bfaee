/*
 * Turns a data item's JSON info into a spatiotemporal big data store connection, and uses it to
 * check, delete, write and read datasets. The companion object parses the cluster name, the
 * machine list and the admin user's decrypted credentials into a ConnectionInfo. The class builds
 * an HTTP client from that ConnectionInfo for existence checks and deletes, hands itself to
 * writers, and builds feature RDDs for input. loadRDD can push a normalized query filter down to
 * the store, depending on a configuration flag that defaults to true.
 */
package com.esri.arcgis.gae.ags.datastore.managed

import com.esri.arcgis.bds.elastic.HttpBDSClientFactory
import com.esri.arcgis.bds.spark.BDSUtils
import com.esri.arcgis.bds.{ConnectionInfo, Machine}
import com.esri.arcgis.discovery.json.JSONObject
import com.esri.arcgis.gae.GAContext
import com.esri.arcgis.gae.ags.DataItem
import com.esri.arcgis.gae.ags.datastore.managed.ManagedDataStore.Type.Spatiotemporal
import com.esri.arcgis.gae.ags.{AGSConfig, Cryptographer}
import com.esri.arcgis.gae.gp.result.LayerDefinitionBuilder
import com.esri.arcgis.gae.gp.result.SpatialTemporalLayerDefinitionBuilder
import com.esri.arcgis.gae.io.bds.BigDbFeatureRDD
import com.esri.arcgis.gae.io.datastore.DataStoreWriterInfo
import com.esri.arcgis.gae.io.sql.QueryFilter
import com.esri.arcgis.gae.io.util.{IdentRule, SchemaRules}
import com.esri.arcgis.gae.l10n.LocalizableLogger
import com.esri.arcgis.gae.rdd.FeatureRDD
import org.json4s.jackson.Serialization._

import scala.util.{Failure, Success, Try}

class SpatiotemporalDataStore(bdsInfo:ConnectionInfo) extends ManagedDataStore {
  private lazy val log = LocalizableLogger.forClass[SpatiotemporalDataStore]
  /**
   * Lazy, so the client is built on the first exists or delete call, from the same bdsInfo that
   * getConnectionInfo returns.
   */
  private[ags] lazy val bdsClient = HttpBDSClientFactory.getClient(getConnectionInfo)

  override def dataStoreType = Spatiotemporal

  override def exists(datasetName:String):Boolean ={
    bdsClient.doesDataSourceExist(datasetName)
  }

  override def delete(datasetName:String):Try[String] = {
    val response = bdsClient.remove(datasetName, true)
    // A failed response becomes a Failure wrapping an IOException with the store's failure
    // message; otherwise the dataset name is the Success value.
    if (response.hasFailed)
      Failure(new java.io.IOException(response.getFailureMessage))
    else
      Success(datasetName)
  }

  override def createWriter(datasetName:String, features:FeatureRDD, append:Boolean,
                            dataStoreWriterInfo:Option[DataStoreWriterInfo] = None):Try[ManagedDataStoreWriter] = Try {
    new SpatiotemporalDataStoreWriter(this, features, datasetName, append, dataStoreWriterInfo)
  }

  def loadRDD(ga:GAContext, datasetName:String, queryFilter:Option[QueryFilter]):FeatureRDD = {
    // Push-down stays on unless the configuration explicitly sets this key to false.
    val useQueryPushdown = ga.configuration.getBoolean(AGSConfig.INPUT_LAYER_QUERY_PUSHDOWN_ENABLED, true)
    if (useQueryPushdown) {
      // Need to union the default geometry field with userFields, if any
      val normalizedQueryFilter = queryFilter.map { queryFilter =>
        val dataSource = HttpBDSClientFactory.getClient(getConnectionInfo).getDataSource(datasetName)
        val schema = BDSUtils.toFeatureSchema(dataSource)
        val normalized = queryFilter.getNormalizedToSchema(schema)
        val metadata = dataSource.getProperties
        val geometryField = Option(metadata.getOrDefault("geometryFieldName", null)) // null if key is not present
        // Without a geometryFieldName property the normalized filter is used unchanged.
        geometryField match {
          case Some(field) => normalized.copy(fieldFilter = normalized.fieldFilter.withUnioned(Seq(field)))
          case _ => normalized
        }
      }
      // Logging only: the field subset, where clause, extent and interval are each reported at
      // debug level when present.
      normalizedQueryFilter.foreach { filter =>
        filter.fieldFilter.someFields.foreach { fieldSubset =>
          log.debug(s"Pushing field subset [${fieldSubset.mkString(",")}] down to ES")
        }
        if (filter.whereClause.isDefined)
          log.debug(s"Pushing SQL filter '${filter.whereClause.get.sql}' down to ES")
        if (filter.filterExtent.isDefined)
          log.debug(s"Pushing spatial extent filter '${filter.filterExtent.get}' down to ES")
        if (filter.filterInterval.isDefined)
          log.debug(s"Pushing temporal filter '${filter.filterInterval.get}' down to ES")
      }
      BigDbFeatureRDD(ga, datasetName, normalizedQueryFilter, getConnectionInfo)
    } else {
      log.debug("Input layer query push-down disabled")
      // Any query filter passed in is ignored here, so the RDD reads the dataset unfiltered.
      BigDbFeatureRDD(ga, datasetName, None, getConnectionInfo)
    }

  }

  def getConnectionInfo ={
    bdsInfo
  }

  override def layerDefinitionBuilder:Option[LayerDefinitionBuilder] = Some(
    new SpatialTemporalLayerDefinitionBuilder(this)
  )

  override def schemaRules:SchemaRules = SpatiotemporalDataStore.schemaRules

}

object SpatiotemporalDataStore extends ManagedDataStoreFactory[SpatiotemporalDataStore] {
  val typeString = "spatiotemporal"
  val fullName = "Spatiotemporal Big Data Store"

  /**
   * Kept in the companion so all instances share one SchemaRules; the second rule reuses the gdb
   * character patterns and adds _id to the gdb reserved names.
   */
  lazy val schemaRules:SchemaRules = {
    val rule = IdentRule()
    SchemaRules(rule, IdentRule(firstCharPattern = Some(IdentRule.gdbDefaults.firstCharPattern),
      charPattern = Some(IdentRule.gdbDefaults.charPattern),
      reservedNames = IdentRule.gdbDefaults.reservedNames ++ Seq("_id")))
  }

  def apply(dataItem:DataItem, cryptographer:Cryptographer):SpatiotemporalDataStore = {

    implicit val formats = org.json4s.DefaultFormats // Brings in default date formats etc.
    // The item's info is written back to JSON text with json4s and reparsed as a JSONObject;
    // info.get throws if the item has no info.
    val connInfo = parseConnectionInfo(new JSONObject(write(dataItem.info.get)), cryptographer)
    new SpatiotemporalDataStore(connInfo)
  }

  private def getAdminUser(itemInfo:JSONObject, cryptographer:Cryptographer) ={
    val usersJson = itemInfo.getJSONArray("users")
    val users = for(i <- 0 until usersJson.length()) yield usersJson.get(i).asInstanceOf[JSONObject]
    // Only the first user whose role is exactly "admin" is used; if there is none, an
    // Exception("Configuration error") is thrown.
    val adminUser = users.find(user => "admin".equals(user.getString("role")))
    adminUser.map(user => (user.getString("username"), cryptographer.decryptWithPrefix(user.getString("password")))).getOrElse(throw new Exception("Configuration error"))
  }

  private def getMachines(itemInfo:JSONObject) ={
    val machinesJson = itemInfo.getJSONArray("machines")
    if(machinesJson.length() >=0) {
      val machines = for (i <- 0 until machinesJson.length()) yield machinesJson.get(i).asInstanceOf[JSONObject]
      // Ports are read as strings and converted with toInt, so a non-numeric port throws
      // NumberFormatException.
      machines.map(machine => new Machine(machine.getString("name"), machine.getString("transportPort").toInt, machine.getString("httpPort").toInt))
    }else{
      throw new Exception("Invalid configuration")
    }

  }
  private def parseConnectionInfo(bdsJs:JSONObject, cryptographer:Cryptographer):ConnectionInfo = {
    val clusterName = bdsJs.getString("clusterName")
    val machines = getMachines(bdsJs)
    val (userName, password) = getAdminUser(bdsJs, cryptographer)
    val connInfo = new ConnectionInfo(clusterName, userName, password)
    // Machines are added to the ConnectionInfo after it is built, in the order they appear in the
    // JSON array.
    machines.foreach(machine => connInfo.addMachine(machine.hostName,machine.tcpPort,machine.httpPort))
    connInfo
  }

}
