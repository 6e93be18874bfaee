/*
 * Builds the JSON documents that describe a result table in a managed big data store, as a service
 * and as a layer. buildAdminServiceInfo reports the store's data item path under a started status.
 * buildLayerDefinition reads the table's metadata properties and fields through a client from the
 * store's connection info, then assembles admin layer info, a datasource, time info and field
 * definitions into a mutable map. Extent and drawing info are added only when a geometry type is
 * known. Optional last-write info supplies the spatial extent, the field order and the time
 * extent.
 */
package com.esri.arcgis.gae.gp.result

import com.esri.arcgis.bds.BDSFieldType
import com.esri.arcgis.bds.elastic.BDSClientFactory
import com.esri.arcgis.gae.ags.datastore.managed.ManagedBigDataStore
import com.esri.arcgis.gae.geometry.{Envelope, GeometryType, MapGeometry, SpatialReference}
import com.esri.arcgis.gae.gp.renderer.DrawingInfo
import com.esri.arcgis.gae.gp.result.LayerDefinitionBuilder.DatasetType
import com.esri.arcgis.gae.time.Duration
import org.json4s.JsonAST.JValue
import org.json4s._

/**
 * Keeps only the data store, so calls share no state; each layer-definition call asks the factory
 * for a client.
 */
class BDSLayerDefinitionBuilder(dataStore: ManagedBigDataStore) extends LayerDefinitionBuilder {

  override def buildAdminServiceInfo(serviceName: String): JValue = {
    val adminServiceInfo = Map(
      "status" -> "started",
      "database" -> Map(
        "datasource" -> Map(
          "name" -> dataStore.dataItem.path
        )
      )
    )
    // Nested Scala maps become nested JSON objects.
    Extraction.decompose(adminServiceInfo)
  }

  override def buildLayerDefinition(tableName: String, layerName: String, drawingInfo: Option[DrawingInfo],
                           lastWriteInfo: Option[ResultWriteInfo]): (DatasetType, JValue) = {
    // Read BDS table metadata
    val client = BDSClientFactory.getClient(dataStore.getConnectionInfo)
    val props = client.getMetadataProperties(tableName)
    val qualifiedTableName = tableName
    // A missing property makes get return null, and the cast keeps that null.
    val oidFieldName = props.get("oidFieldName").asInstanceOf[String]
    val geometryFieldName = props.getOrDefault("geometryFieldName", "").asInstanceOf[String]
    // A missing or unrecognised type becomes None, which later drops the geometry field, table
    // extent, map extent and drawing info.
    val geometryType = GeometryType.fromEsriType(props.getOrDefault("geometryType", "").asInstanceOf[String]) match {
      case GeometryType.Unknown => None
      case x => Some(x)
    }

    // The dataset type is chosen from the geometry field name alone, so a named geometry field
    // with an unknown type gives a feature layer without geometry keys.
    val isFeatureClass = !geometryFieldName.isEmpty
    val esriDatasetType = if (isFeatureClass) DatasetType.FeatureLayer else DatasetType.Table

    val spatialReference = SpatialReference(4326)
    // With no write info or no recorded extent, an empty Envelope is used.
    val extent = lastWriteInfo.flatMap(_.spaceExtent).getOrElse(Envelope())
    val mapExtent = MapGeometry(extent, spatialReference)
    val fields = lastWriteInfo.flatMap(_.resultMetadata) match {
      case Some(metadata) =>
        // Sort BDS fields in the order of the result schema
        val bdsFields = client.getFields(tableName).filter(f => !f.getName.equalsIgnoreCase(geometryFieldName))
        // Fields missing from the result schema sort last and keep their relative order; for
        // schema [a, b] and table fields [x, b, a] the result is [a, b, x].
        bdsFields.sortWith((a, b) => {
          val ai = metadata.schema.fieldNames.indexOf(a.getName)
          val bi = metadata.schema.fieldNames.indexOf(b.getName)
          if (ai < 0) false
          else if (bi < 0) true
          else ai < bi
        })
      case None =>
        // Get BDS fields
        client.getFields(tableName).filter(f => !f.getName.equalsIgnoreCase(geometryFieldName))
    }

    // Point maps to geopoint and polyline or polygon to geoshape; any other known type gets a null
    // type name.
    val geometryField = geometryType match {
      case Some(x) =>
        val typeName = x match {
          case GeometryType.Point => "geopoint"
          case GeometryType.Polyline | GeometryType.Polygon => "geoshape"
          case _ => null
        }
        Map("name" -> geometryFieldName, "typeName" -> typeName)
      case None => null
    }

    val adminLayerInfo = scala.collection.mutable.Map[String, Any](
      "tableName" -> qualifiedTableName,
      "properties" -> Map(
        "dataSourceName" -> qualifiedTableName,
        "dataSourceLayerName" -> layerName
      )
    )
    // The same spatial reference id fills both wkid and sdesrid.
    geometryType.foreach(_ => adminLayerInfo ++= Map(
      "geometryField" -> geometryField,
      "tableExtent" -> Map(
        "xmin" -> extent.getXMin,
        "ymin" -> extent.getYMin,
        "xmax" -> extent.getXMax,
        "ymax" -> extent.getYMax,
        "spatialReference" -> Map(
          "wkid" -> spatialReference.getLatestID,
          "sdesrid" -> spatialReference.getLatestID
        )
      )
    ))

    val datasource = Map("provider" -> "SDS", "name" -> qualifiedTableName, "layerName" -> layerName)

    // Time
    val timeFields = Seq(
      props.getOrDefault("startTimeFieldName", null).asInstanceOf[String],
      props.getOrDefault("endTimeFieldName", null).asInstanceOf[String]
    ).filter(s => null != s && !s.isEmpty)
    // Without write info this is None, and so is its time step.
    val timeExtent = lastWriteInfo.map(_.timeExtent).getOrElse(None)
    // The step comes from calcTimeStep with 20; with no time extent, both the interval and its
    // units stay null.
    val (timeDuration, timeDurationUnits) = timeExtent.map(calcTimeStep(_, 20)) match {
      case Some(Duration(d, u)) => (d, u.toString)
      case _ => (null, null)
    }
    // Empty or null field names are filtered out first, so a lone end field sits at index 0 and is
    // reported as the start field; the end field is set only when both names exist.
    val timeInfo = if (timeFields.isEmpty) null else Map(
      "startTimeField" -> timeFields(0),
      "endTimeField" -> (if (timeFields.length == 2) timeFields(1) else null),
      "trackIdField" -> null,
      "hasLiveData" -> false,
      "timeExtent" -> timeExtent.map(interval => Array(interval.start.milliseconds, interval.end.milliseconds)).orNull,
      "timeReference" -> Map(
        "timeZone" -> "UTC",
        "respectsDaylightSaving" -> false
      ),
      "timeInterval" -> timeDuration,
      "timeIntervalUnits" -> timeDurationUnits
    )

    // Long is reported as double, while Boolean and any unlisted type are reported as string.
    val fieldDefs = fields.map(f => {
      val typeString = f.getType match {
        case BDSFieldType.Date => "esriFieldTypeDate"
        case BDSFieldType.String => "esriFieldTypeString"
        case BDSFieldType.Double => "esriFieldTypeDouble"
        case BDSFieldType.Float => "esriFieldTypeSingle"
        case BDSFieldType.Integer => "esriFieldTypeInteger"
        case BDSFieldType.Long => "esriFieldTypeDouble"
        case BDSFieldType.Short => "esriFieldTypeSmallInteger"
        case BDSFieldType.Boolean => "esriFieldTypeString"
        case BDSFieldType.GeoPoint | BDSFieldType.GeoShape => "esriFieldTypeGeometry"
        case _ => "esriFieldTypeString"
      }
      Map(
        "name" -> f.getName,
        "type" -> typeString,
        "alias" -> f.getName,
        "domain" -> null
      )
    })

    // The map is mutable so that the geometry keys below can be appended only for feature data.
    val layerDefinition = scala.collection.mutable.Map[String, Any](
      "name" -> layerName,
      "type" -> esriDatasetType.typeString,
      "objectIdField" -> oidFieldName,
      "displayField" -> "",
      "typeIdField" -> "",
      "minScale" -> 0,
      "maxScale" -> 0,
      "description" -> "",
      "copyrightText" -> "",
      "defaultVisibility" -> true,
      "htmlPopupType" -> "esriServerHTMLPopupTypeNone",
      "supportedQueryFormats" -> "JSON",
      "useStandardizedQueries" -> true,
      "adminLayerInfo" -> adminLayerInfo,
      "datasource" -> datasource,
      "timeInfo" -> timeInfo,
      "fields" -> fieldDefs,
      "relationships" -> Seq()
    )
    // A drawing info passed by the caller replaces the default simple renderer built from the
    // default fill and stroke colours.
    geometryType.foreach(gt => {
      val defaultDrawingInfo = DrawingInfo(renderer = com.esri.arcgis.gae.gp.renderer.Renderer.simple(gt,
        Some(defaultFillColor), Some(defaultStrokeColor)), transparency = None)
      val drawingInfoJValue = drawingInfo.getOrElse(defaultDrawingInfo).toJValue
      layerDefinition ++= Map(
        "extent" -> mapExtent,
        "allowGeometryUpdates" -> true,
        "geometryType" -> geometryType.map(GeometryType.toEsriTypeString).orNull,
        "drawingInfo" -> drawingInfoJValue
      )
    })
    (esriDatasetType, Extraction.decompose(layerDefinition))
  }

}
