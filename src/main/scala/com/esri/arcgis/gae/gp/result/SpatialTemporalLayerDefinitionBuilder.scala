/*
 * Builds a layer definition for a table in a spatiotemporal data store by reading the table's
 * metadata properties and field list through an HTTP client and merging them with optional details
 * from the last write. Attribute fields follow the result schema's order when one is known.
 * Geometry, extent and drawing entries are added only when the metadata names a recognised
 * geometry type. Time info is added only when start or end time fields are set. The nested map
 * that results is decomposed to JSON and paired with the dataset type.
 */
package com.esri.arcgis.gae.gp.result

import com.esri.arcgis.bds.{BDSField, BDSFieldType}
import com.esri.arcgis.bds.elastic.HttpBDSClientFactory
import com.esri.arcgis.gae.ags.datastore.managed.SpatiotemporalDataStore
import com.esri.arcgis.gae.gp.renderer._
import com.esri.arcgis.gae.gp.result.LayerDefinitionBuilder.DatasetType
import com.esri.arcgis.st.geometry.{Envelope, GeometryType, MapGeometry, SpatialReference}
import com.esri.arcgis.st.time.Duration
import org.json4s._

import scala.collection.mutable

class SpatialTemporalLayerDefinitionBuilder(dataStore: SpatiotemporalDataStore) extends LayerDefinitionBuilder {

  override def buildLayerDefinition(tableName: String, layerName: String, drawingInfo: Option[DrawingInfo],
                                    lastWriteInfo: Option[ResultWriteInfo]): LayerDefinition = {
    val client = HttpBDSClientFactory.getClient(dataStore.getConnectionInfo)
    val props = client.getMetadataProperties(tableName)
    val qualifiedTableName = tableName
    val oidFieldName = props.get("oidFieldName").asInstanceOf[String]
    val gidFieldName = props.get("globalIdFieldName").asInstanceOf[String]
    val geometryFieldName = props.getOrDefault("geometryFieldName", "").asInstanceOf[String]
    val geomType = GeometryType.fromEsriType(props.getOrDefault("geometryType", "").asInstanceOf[String])
    // An Unknown type becomes None, and this None turns off every geometry-related entry added
    // further down.
    val geometryType = if (GeometryType.Unknown == geomType) None else Some(geomType)
    // This depends only on the geometry field name, not on the type. A table with a geometry field
    // name but an Unknown type is still typed as a feature layer, but it gets no geometry entries.
    val isFeatureClass = !geometryFieldName.isEmpty
    val esriDatasetType = if (isFeatureClass) DatasetType.FeatureLayer else DatasetType.Table
    val spatialReference = SpatialReference(4326)
    // With no write info or no space extent, an empty Envelope is used for both the table extent
    // and the map extent.
    val extent = lastWriteInfo.flatMap(_.spaceExtent).getOrElse(Envelope())
    val mapExtent = MapGeometry(extent, spatialReference)

    // fields known to the result schema come first, in schema order
    val fields = lastWriteInfo.flatMap(_.resultSchema) match {
      case Some(featureSchema) =>
        // The geometry column is left out of the attribute list because it is reported separately,
        // as adminLayerInfo's geometryField.
        val bdsFields = client.getFields(tableName).filter(f => !f.getName.equalsIgnoreCase(geometryFieldName))
        // Fields found in the schema are placed before fields that are not, and schema fields are
        // ordered by schema index. For example, with schema [b, a] and store fields [a, x, b], the
        // result is [b, a, x].
        bdsFields.sortWith { case (a, b) =>
          val ai = featureSchema.attributeIndex(a.getName)
          val bi = featureSchema.attributeIndex(b.getName)
          if (ai < 0)
            false
          else if (bi < 0)
            true
          else
            ai < bi
        }
      case _ =>
        client.getFields(tableName).filter(f => !f.getName.equalsIgnoreCase(geometryFieldName))
    }
    val geometryField = geometryType match {
      case Some(x) =>
        // Point maps to geopoint, and Polyline or Polygon maps to geoshape. Any other recognised
        // type leaves typeName null.
        val geomType = if (GeometryType.Point == x) "geopoint" else if (GeometryType.Polyline == x || GeometryType.Polygon == x) "geoshape" else null
        Map("name" -> geometryFieldName, "typeName" -> geomType)
      case _ => null
    }

    val adminLayerInfo = mutable.Map[String,Any](
      "tableName" -> qualifiedTableName,
      "properties" -> Map("dataSourceName" -> qualifiedTableName, "dataSourceLayerName" -> layerName)
    )
    if (geometryType.isDefined) {
      adminLayerInfo ++= Map(
        "geometryField" -> geometryField,
        "tableExtent" -> Map("xmin" -> extent.getXMin, "ymin" -> extent.getYMin, "xmax" -> extent.getXMax, "ymax" -> extent.getYMax,
          "spatialReference" -> Map("wkid" -> spatialReference.getLatestID, "sdesrid" -> spatialReference.getLatestID)
        )
      )
    }
    val datasource = Map("provider" -> "SDS", "name" -> qualifiedTableName, "layerName" -> layerName)
    // Null and empty names are dropped. If only the end field is set, it becomes startTimeField:
    // start null and end "t_end" give Seq("t_end"), so endTimeField is null.
    val timeFields = Seq(props.getOrDefault("startTimeFieldName", null).asInstanceOf[String],
      props.getOrDefault("endTimeFieldName", null).asInstanceOf[String]).filter(s => s != null && !s.isEmpty)
    // This flattens the two optional levels, so a missing write and a write without a time extent
    // are treated the same way.
    val timeExtent = lastWriteInfo.map(_.timeExtent).getOrElse(None)
    // The step from calcTimeStep is split into its magnitude and its Esri unit string. Without a
    // time extent, both the interval and its units are null.
    val (timeDuration, timeDurationUnits) = timeExtent.map(calcTimeStep(_, 20)) match {
      case Some(Duration(d, u)) => (d, u.esriTypeString)
      case _ => (null, null)
    }
    val timeInfo = if (timeFields.isEmpty) null else {
      Map("startTimeField" -> timeFields(0),
        "endTimeField" -> (if (timeFields.length == 2) timeFields(1) else null),
        "trackIdField" -> null,
        "hasLiveData" -> false,
        "timeExtent" -> timeExtent.map(i => Array(i.start.milliseconds, i.end.milliseconds)).orNull,
        "timeReference" -> Map(
          "timeZone" -> "UTC",
          "respectsDaylightSaving" -> false
        ),
        "timeInterval" -> timeDuration,
        "timeIntervalUnits" -> timeDurationUnits
      )
    }
    val layerDefinition = mutable.Map[String, Any](
      "name" -> layerName, "type" -> esriDatasetType.typeString, "objectIdField" -> oidFieldName, "globalIdField" -> gidFieldName,
      "displayField" -> "", "typeIdField" -> "", "minScale" -> 0, "maxScale" -> 0,
      "description" -> "", "copyrightText" -> "",
      "defaultVisibility" -> true, "htmlPopupType" -> "esriServerHTMLPopupTypeNone",
      "supportedQueryFormats" -> "JSON", "useStandardizedQueries" -> true,
      "adminLayerInfo" -> adminLayerInfo, "datasource" -> datasource, "timeInfo" -> timeInfo,
      "fields" -> fields.map(f => getFieldDefinition(f, oidFieldName, gidFieldName)),
      "relationships" -> Seq()
    )
    if (geometryType.isDefined) {
      // The caller's drawing info takes precedence. The default simple renderer is built only as a
      // fallback.
      val defaultDrawingInfo = DrawingInfo(Renderer.simple(geometryType.get, Some(defaultFillColor), Some(defaultStrokeColor)), None)
      val drawingInfoJValue = drawingInfo.getOrElse(defaultDrawingInfo).toJValue
      layerDefinition ++= Map(
        "extent" -> mapExtent, "allowGeometryUpdates" -> true,
        "geometryType" -> geometryType.map(GeometryType.toEsriTypeString).orNull,
        "drawingInfo" -> drawingInfoJValue
      )
    }
    LayerDefinition(esriDatasetType, Extraction.decompose(layerDefinition))
  }

  /**
   * The backticked patterns compare against the parameter values rather than binding new names.
   * The OID case is checked first, so if both names are equal the field is treated as the OID.
   */
  private def getFieldDefinition(field: BDSField, oidFieldName: String, gidFieldName: String): Map[String,Any] = {
    field.getName match {
      case `oidFieldName` => Map(
        "name" -> field.getName, "alias" -> field.getName, "type" -> "esriFieldTypeOID", "length" -> 8,
        "domain" -> null, "editable" -> false, "nullable" -> false)
      case `gidFieldName` => Map(
        "name" -> field.getName, "alias" -> field.getName, "type" -> "esriFieldTypeGlobalID", "length" -> 38,
        "domain" -> null, "editable" -> false, "nullable" -> false)
      case _ => Map(
        "name" -> field.getName, "alias" -> field.getName, "type" -> bdsToEsriFieldType(field.getType), "domain" -> null
      )
    }
  }

  /**
   * Any BDS type without its own case falls through to the string field type.
   */
  private def bdsToEsriFieldType(bdsFieldType: BDSFieldType): String = {
    bdsFieldType match {
      case BDSFieldType.Date => "esriFieldTypeDate"
      case BDSFieldType.String => "esriFieldTypeString"
      case BDSFieldType.Double => "esriFieldTypeDouble"
      case BDSFieldType.Float => "esriFieldTypeSingle"
      case BDSFieldType.Integer => "esriFieldTypeInteger"
      case BDSFieldType.Long => "esriFieldTypeDouble"
      case BDSFieldType.Short => "esriFieldTypeSmallInteger"
      case BDSFieldType.Boolean => "esriFieldTypeString"
      case BDSFieldType.Binary => "esriFieldTypeBlob"
      case BDSFieldType.GeoPoint => "esriFieldTypeGeometry"
      case BDSFieldType.GeoShape => "esriFieldTypeGeometry"
      case _ => "esriFieldTypeString"
    }
  }

}
