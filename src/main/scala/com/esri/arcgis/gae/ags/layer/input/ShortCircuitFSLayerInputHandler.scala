package com.esri.arcgis.gae.ags.layer.input

import java.net.URI

import com.esri.arcgis.gae.GAContext
import com.esri.arcgis.gae.ags.WebGISContext
import com.esri.arcgis.gae.ags.ServerUtil
import com.esri.arcgis.gae.ags.Messages
import com.esri.arcgis.gae.ags.datastore.managed.{ManagedDataStore, RelationalDataStore, SpatiotemporalDataStore}
import com.esri.arcgis.gae.io.datastore.DataStoreFeatureRDD
import com.esri.arcgis.gae.io.datastore.SpecialColumnInfo
import com.esri.arcgis.gae.io.fsvc.{FeatureServiceLayerDefinition, ServiceLayerURL}
import com.esri.arcgis.gae.io.sql.{FieldFilter, QueryFilter, WhereClause}
import com.esri.arcgis.gae.l10n.LocalizableLogger
import com.esri.arcgis.gae.rdd.{FeatureMetadata, FeatureRDD}
import com.esri.arcgis.st.AttributeTimeExtractor
import com.esri.arcgis.st.io.discovery.{MappedFieldsOverlayRDD, TimeMapping}
import com.esri.arcgis.st.time.TimeType
import org.json4s.JsonAST.{JInt, JObject, JString}
import org.json4s.JValue
import org.json4s.jvalue2monadic

import scala.util.{Failure, Success, Try}

/**
 * The constructor is private, so instances come only from the companion's tryGet once the data
 * store and table name have been resolved.
 */
class ShortCircuitFSLayerInputHandler private(val privateLayerUrl: String, val dataStore: ManagedDataStore, val tableName: String,
                                              options: LayerInputOptions, webgis: WebGISContext, layerDefinition: JValue)
  extends GPLayerInputHandler(options) {

  override def readInternal(ga: GAContext): Try[FeatureRDD] = {
    dataStore match {
      case postgres: RelationalDataStore =>
        Try(loadFromPostgresDataStore(ga, postgres))
      case es: SpatiotemporalDataStore =>
        Try(loadFromElasticSearchDataStore(ga, es))
    }
  }

  /**
    * Adds the specified clause to the existing WHERE clause in the query filter, or creates one from it.
    *
    * @param queryFilter A query filter.
    * @param clause      A WHERE clause.
    * @return Revised query filter.
    */
  private def addToOrCreateWhereClause(queryFilter: QueryFilter, clause: String): QueryFilter = {
    val whereClause = queryFilter.whereClause match {
      case Some(wc) =>
        // Each side is wrapped in parentheses so an OR inside either clause cannot change how AND
        // groups them: "a OR b" plus "c" becomes "(a OR b) AND (c)".
        val sql = s"(${wc.sql}) AND ($clause)"
        WhereClause(sql)
      case None =>
        WhereClause(clause)
    }
    // A clause that does not parse fails the read rather than dropping the filter.
    queryFilter.copy(whereClause = Some(whereClause.get))
  }

  /**
    * Reads features from a data store that uses ElasticSearch.
    *
    * @param ga        A GeoAnalytics context.
    * @param dataStore A data store.
    * @return Features in a feature RDD.
    */
  private def loadFromElasticSearchDataStore(ga: GAContext, dataStore: SpatiotemporalDataStore): FeatureRDD = {
    // NOTE: Might be a view of the layer provided as a URL, so the following are true:
    // NOTE:   * Spatial reference might have a different WKID than the one listed in the layer details
    // NOTE:   * Layer definition query and view definition query might be present
    // NOTE:   * Layer schema may not include all fields (but at least OID field is present)
    val fsLayerDefinition = FeatureServiceLayerDefinition(layerDefinition)
    // A filter from pushDownSafeQueryFilter takes precedence. The private URL's own query
    // parameters are used only when it yields none.
    var queryFilter = pushDownSafeQueryFilter(ga).getOrElse {
      // Fall back to the query filter of the private layer URL
      ServiceLayerURL(privateLayerUrl).queryFilter
    }
    // NOTE: Handle view definition query and subset of fields phrased as REST API parameters
    val viewDefinitionQuery = fsLayerDefinition.findViewDefinitionQuery(layerDefinition)
    val fsLayerSchema = fsLayerDefinition.visibleFeatureSchema
    // This runs before the view and layer definition queries are merged in, so only the incoming
    // filter is checked against the visible schema.
    queryFilter.validateAgainstSchema(fsLayerSchema)
    if (fsLayerDefinition.isView) {
      viewDefinitionQuery.foreach { query =>
        log.debug(s"Applying view definition query [$query]")
        queryFilter = addToOrCreateWhereClause(queryFilter, query)
      }
      // Only applies when the filter names no fields. It narrows the read to the view's visible
      // attributes instead of every column of the backing table.
      if (queryFilter.fieldFilter.someFields.isEmpty) {
        log.debug(s"Apply view field selection [${fsLayerSchema.attributeNames.mkString(",")}]")
        queryFilter = queryFilter.copy(fieldFilter = FieldFilter(fsLayerSchema.attributeNames))
      }
    }
    // NOTE: Handle layer definition query phrased as REST API parameter
    fsLayerDefinition.findLayerDefinitionQuery(layerDefinition).foreach { query =>
      log.debug(s"Applying layer definition query [$query]")
      queryFilter = addToOrCreateWhereClause(queryFilter, query)
    }
    // NOTE: Compare the time fields of the layer definition with those of the index
    val layerStartTimeField = fsLayerDefinition.startTimeFieldName
    val layerEndTimeField = fsLayerDefinition.endTimeFieldName
    val metadata = dataStore.bdsClient.getMetadataProperties(tableName)
    // getOrDefault with null, wrapped in Option, turns a missing metadata key into None.
    val indexStartTimeField = Option(metadata.getOrDefault("startTimeFieldName", null))
    val indexEndTimeField = Option(metadata.getOrDefault("endTimeFieldName", null))
    // Names count as equal if they match ignoring case or if both are absent. A field present on
    // only one side counts as a mismatch.
    val equalStart = (layerStartTimeField, indexStartTimeField) match {
      case (Some(layer), Some(index)) if layer.equalsIgnoreCase(index) => true
      case (None, None) => true
      case _ => false
    }
    val equalEnd = (layerEndTimeField, indexEndTimeField) match {
      case (Some(layer), Some(index)) if layer.equalsIgnoreCase(index) => true
      case (None, None) => true
      case _ => false
    }

    val featuresFromDataStore = dataStore.loadRDD(ga, tableName, Option(queryFilter))
    // The merged filter is pushed into the load before the time fields are compared, so every case
    // below returns the same filtered rows.
    if (equalStart && equalEnd) {
      // Case 1: Indexed start/end attributes are the same as those listed in the layer definition
      // Just pass through
      featuresFromDataStore
    } else if (layerStartTimeField.isDefined) {
      // Case 2: Indexed start/end attributes are not the same as those listed in the layer definition
      // Override the indexed attributes using TimeMapping
      val mapping = (layerStartTimeField, layerEndTimeField) match {
        case (Some(startField), None) =>
          TimeMapping.instant(Map(startField -> AttributeTimeExtractor.FormatArcGIS))
        case (Some(startField), Some(endField)) =>
          TimeMapping.interval(
            Map(startField -> AttributeTimeExtractor.FormatArcGIS),
            Map(endField -> AttributeTimeExtractor.FormatArcGIS)
          )
      }
      log.debug(s"Using time mapping from layer definition: $mapping")
      // The layer's start and end fields are read in the ArcGIS time format, replacing the times
      // taken from the index.
      FeatureRDD.fromFeatureSchemaRDD(new MappedFieldsOverlayRDD(featuresFromDataStore, None, Some(mapping)))
    } else if (indexStartTimeField.isDefined && layerStartTimeField.isEmpty) {
      // Case 3: Indexed data has a start/end time, but layer is not time-enabled
      log.debug("Dropping time from features per layer definition")
      // The index carries time but the layer is not time-enabled, so the features are returned
      // without time.
      featuresFromDataStore.dropTime()
    } else {
      // Case 4: All other combinations - just leave as is
      featuresFromDataStore
    }
  }

  /**
    * Reads features from a data store that uses a relational database.
    *
    * @param ga              A GeoAnalytics context.
    * @param dataStoreAccess A data store.
    * @return Features in a feature RDD.
    */
  private def loadFromPostgresDataStore(ga: GAContext, dataStoreAccess: RelationalDataStore): DataStoreFeatureRDD = {
    // NOTE: Might be a view of the layer provided as a URL, so the following are true:
    // NOTE:   * Spatial reference might have a different WKID than the one listed in the layer details
    // NOTE:   * Layer definition query and view definition query might be present
    // NOTE:   * Layer schema may not include all fields (but at least OID field is present)
    val connInfo = dataStoreAccess.getJdbcInfo()
    var queryFilter = pushDownSafeQueryFilter(ga).getOrElse {
      // Fall back to the query filter of the private layer URL
      ServiceLayerURL(privateLayerUrl).queryFilter
    }

    val fsLayerDefinition = FeatureServiceLayerDefinition(layerDefinition)
    // NOTE: Handle view definition query and subset of fields phrased as REST API parameters
    val viewDefinitionQuery = fsLayerDefinition.findViewDefinitionQuery(layerDefinition)
    val fsLayerSchema = fsLayerDefinition.visibleFeatureSchema
    queryFilter.validateAgainstSchema(fsLayerSchema)
    if (fsLayerDefinition.isView) {
      viewDefinitionQuery.foreach { query =>
        log.debug(s"Applying view definition query [$query]")
        queryFilter = addToOrCreateWhereClause(queryFilter, query)
      }
      if (queryFilter.fieldFilter.someFields.isEmpty) {
        log.debug(s"Apply view field selection [${fsLayerSchema.attributeNames.mkString(",")}]")
        queryFilter = queryFilter.copy(fieldFilter = FieldFilter(fsLayerSchema.attributeNames))
      }
    }
    // NOTE: Handle layer definition query phrased as REST API parameter
    fsLayerDefinition.findLayerDefinitionQuery(layerDefinition).foreach { query =>
      log.debug(s"Applying layer definition query [$query]")
      queryFilter = addToOrCreateWhereClause(queryFilter, query)
    }
    // NOTE: Geometry field name from the admin layer info
    val geometryFieldName = layerDefinition \ "adminLayerInfo" \ "geometryField" \ "name" match {
      case JString(s) => s
      // A missing or non-string geometry field name is passed on as null.
      case _ => null
    }
    // NOTE: For now, retrieve the OID field name from the feature service layer definition.  This must match
    // NOTE: the actual name of the OID field in the RDBMS attribute table.
    // NOTE: This is separate from the 'displayField' attribute in the layer definition (which may be anything).
    val oidFieldName = fsLayerDefinition.oidFldName.orNull
    val geometryType = fsLayerDefinition.geometryType
    // NOTE: Original layer schema may not have the time fields defined, or they may not be active
    val startTimeFieldName = fsLayerDefinition.startTimeFieldName.filter(fsLayerSchema.hasAttribute).orNull
    val endTimeFieldName = fsLayerDefinition.endTimeFieldName.filter(fsLayerSchema.hasAttribute).orNull
    // A time type is dropped if a field it needs was filtered out above. For example, Interval
    // with a hidden end field becomes None, while Instant only needs the start field.
    val timeType = fsLayerDefinition.timeType match {
      case Some(TimeType.Interval) if startTimeFieldName == null || endTimeFieldName == null => None
      case Some(TimeType.Instant) if startTimeFieldName == null => None
      case partial => partial
    }
    // NOTE: Handle spatial reference override in service definition
    val sref = fsLayerDefinition.sref
    // Only an integer sdesrid is used. A missing or non-integer value leaves it as None.
    val sdesrid = layerDefinition \ "adminLayerInfo" \ "tableExtent" \ "spatialReference" \ "sdesrid" match {
      case JInt(num) => Some(num.toInt)
      case _ => None
    }

    val specialColumnInfo = SpecialColumnInfo(oidFieldName, geometryFieldName, startTimeFieldName, endTimeFieldName)
    // This checks the filter again, now that the view and layer definition clauses have been
    // merged into it.
    queryFilter.validateAgainstSchema(fsLayerDefinition.visibleFeatureSchema)
    val schema = fsLayerDefinition.visibleSchema
    queryFilter.fieldFilter.someFields.foreach { fieldSubset =>
      log.debug(s"Pushing field subset [${fieldSubset.mkString(",")}] down to RDBMS")
    }
    queryFilter.whereClause.foreach { whereClause =>
      log.debug(s"Pushing SQL filter [${whereClause.sql}] down to RDBMS")
    }
    queryFilter.filterExtent.foreach { envelope =>
      log.debug(s"Pushing spatial extent filter '$envelope' down to RDBMS")
    }
    queryFilter.filterInterval.foreach { interval =>
      log.debug(s"Pushing temporal filter '$interval' down to RDBMS")
    }
    val metadata = FeatureMetadata(schema, sref, geometryType = geometryType, timeType = timeType)
    // One partition is requested per unit of the Spark context's default parallelism.
    val numParts = Some(ga.sparkContext.defaultParallelism)
    DataStoreFeatureRDD(ga, tableName, queryFilter, specialColumnInfo, metadata, connInfo, numParts = numParts, sdesrid = sdesrid)
  }
}

/**
  * Provides input handling optimized for use within a hosted GeoAnalytics Server environment.
  *
  * Data registered with ArcGIS Server as a Spatiotemporal Big Data Store may be referenced by GeoAnalytics Tools as
  * tables. Table URIs are expressed as feature service URLs.
  */
object ShortCircuitFSLayerInputHandler extends GPLayerInputHandlerFactory {

  private val log = LocalizableLogger.forClass[ShortCircuitFSLayerInputHandler]

  override def tryGet(uri: URI, options: LayerInputOptions, webgis: WebGISContext): Option[GPLayerInputHandler] = {
    uri match {
      // Only FeatureServer and MapServer layer URLs are considered. Every other URI yields None.
      case ServiceLayerURL(_, _, serviceType, layerId) if serviceType == "FeatureServer" || serviceType == "MapServer" =>
        // The private URL lookup yields an Option. getOrElse(None) flattens the resulting nested
        // Option, so an unknown URL gives no handler.
        webgis.portal.getPrivateUrl(uri.toString).map { url =>
          Try(webgis.hostingServer.services.getDefinition(ServerUtil.getServiceBaseURL(url))) match {
            case Success(serviceDefinition) =>
              val optLayerDefinition = serviceDefinition.find {
                // The layer is matched on its numeric "id" within the service definition. Entries
                // that are not JSON objects are skipped.
                case jobject: JObject => jobject \ "id" == JInt(layerId.toInt)
                case _ => false
              }
              if (optLayerDefinition.isDefined) {
                val layerDefinition = optLayerDefinition.get
                val databaseDataItemPath = serviceDefinition \ "adminServiceInfo" \ "database" \ "datasource" \ "name" match {
                  case JString(s) => s
                  case _ => null
                }
                val tableName = layerDefinition \ "adminLayerInfo" \ "tableName" match {
                  case JString(s) => s
                  case _ => null
                }
                // Both the datasource name and the table name are required. Without either, no
                // handler is created.
                if (databaseDataItemPath != null && tableName != null) {
                  ManagedDataStore(databaseDataItemPath, webgis.hostingServer) match {
                    case Success(ds) =>
                      Some(new ShortCircuitFSLayerInputHandler(url, ds, tableName, options, webgis, layerDefinition))
                    case Failure(e) =>
                      // A failure to reach the managed data store is logged as an error, and no
                      // handler is returned.
                      log.error(Messages("DS_MANAGED_CONNECT_FAILED", Map("reason" -> e.getMessage)), e)
                      None
                  }
                } else {
                  None
                }
              } else {
                None
              }
            case Failure(e) =>
              // A service definition that cannot be fetched is logged as a warning, and no handler
              // is returned.
              log.warn(Messages.AGS_INTERNAL_ERROR(s"Failed to get serviceDefinition for $url").asException(e))
              None
          }
        }.getOrElse(None)
      case _ => None
    }
  }
}
