/*
 * Builds JSON layer definitions and admin service info for result datasets stored in an enterprise
 * geodatabase data store. All methods share one lazily opened SDE workspace. buildLayerDefinition
 * opens the named dataset, checks whether it is a feature class or a table, and passes it to a
 * builder that assembles a Scala Map and turns it into a json4s JValue. Both builders share the
 * time-info and field helpers. The feature builder also works out an extent from the last write,
 * the feature class itself, or the world extent of its spatial reference.
 */
package com.esri.arcgis.gae.gp.result

import com.esri.arcgis.datasourcesGDB.SdeWorkspaceFactory
import com.esri.arcgis.gae.ags.datastore.managed.{FieldNameDefaults, GDBManagedDataStore}
import com.esri.arcgis.gae.geometry.{GeometryType, ImplicitEnvelope2DOps, MapGeometry}
import com.esri.arcgis.gae.gp.renderer.{DrawingInfo, Renderer}
import com.esri.arcgis.gae.gp.util.{AOTypeConvert, GdbWorkspaceHelper}
import com.esri.arcgis.gae.rdd.FeatureMetadata
import com.esri.arcgis.gae.time.{Duration, TimeType}
import com.esri.arcgis.geodatabase._
import com.esri.core.geometry.Envelope
import com.esri.core.geometry.SpatialReference

class GDBLayerDefinitionBuilder(dataStore: GDBManagedDataStore) extends LayerDefinitionBuilder {

  import LayerDefinitionBuilder._
  import org.json4s._
  import org.json4s.JsonDSL._

  /**
   * The SDE workspace is opened from the data store's connection string only when one of these
   * three values is first used, so constructing the builder touches no database. The tuple pattern
   * makes all three values come from that single open.
   */
  lazy val (workspace, workspaceHelper, workspaceFactory) = {
    val workspaceFactory = new WorkspaceFactory(new SdeWorkspaceFactory)
    val workspace = new Workspace(workspaceFactory.openFromString(dataStore.getConnectionString, 0))
    (workspace, new GdbWorkspaceHelper(workspace), workspaceFactory)
  }

  /**
   * The result nests the data store's data item path as database, then datasource, then name.
   */
  override def buildAdminServiceInfo(serviceName: String): JValue = {
    val adminServiceInfo = Map(
      "database" -> Map(
        "datasource" -> Map(
          "name" -> dataStore.dataItem.path
        )
      )
    )
    Extraction.decompose(adminServiceInfo)
  }

  override def buildLayerDefinition(tableName: String, layerName: String, drawingInfo: Option[DrawingInfo],
                                    lastWriteInfo: Option[ResultWriteInfo]): (DatasetType, JValue) = {
    // open as IDataset to get type
    val iDataset = workspaceHelper.open(tableName)
    // Only feature classes and tables are handled; any other dataset type throws
    // UnsupportedOperationException.
    iDataset.getType match {
      case esriDatasetType.esriDTFeatureClass =>
        (DatasetType.FeatureLayer, buildFeatureClassDefinition(tableName, layerName, drawingInfo, lastWriteInfo))
      case esriDatasetType.esriDTTable =>
        (DatasetType.Table, buildTableDefinition(tableName, layerName, drawingInfo, lastWriteInfo))
      case datasetType =>
        throw new UnsupportedOperationException(s"Dataset type '$datasetType' not supported")
    }
  }

  private def buildFeatureClassDefinition(tableName: String, layerName: String, drawingInfo: Option[DrawingInfo],
                                          lastWriteInfo: Option[ResultWriteInfo]): JValue = {
    val fc = new FeatureClass(workspace.openFeatureClass(tableName))
    val geometryType = GeometryType.fromEsriType(fc.getShapeType)
    val spatialReference: SpatialReference = AOTypeConvert.toJava(fc.getSpatialReference)
    // The extent is taken from the last write's space extent when one was recorded, and otherwise
    // from the feature class's own stored extent.
    val mapExtent = MapGeometry(lastWriteInfo.flatMap(_.spaceExtent).getOrElse(AOTypeConvert.toJava(fc.getExtent)), spatialReference)
    val qualifiedTableName = fc.getName
    // An empty extent is replaced by the spatial reference's full world extent. With a null
    // spatial reference the empty extent is kept.
    if (mapExtent.getGeometry.isEmpty && spatialReference != null) {
      mapExtent.setGeometry(spatialReference.getFullWorldExtent.toEnvelope)
    }
    // The four table-extent bounds below are read from this envelope, so they include any
    // world-extent replacement made above.
    val extent = mapExtent.getGeometry.asInstanceOf[Envelope]
    val oidField = fc.getOIDFieldName
    // The feature class's length and area fields are left out of the field list. Null entries are
    // filtered out first, so a class without them passes an empty or shorter list.
    val pseudoFields = Seq(fc.getLengthField, fc.getAreaField).filter(_ != null)
    val geometryFieldName = fc.getShapeFieldName

    // When no drawing info is given, a simple renderer for the geometry type with the default fill
    // and stroke colors is used.
    val defaultDrawingInfo = DrawingInfo(Renderer.simple(geometryType, Some(defaultFillColor), Some(defaultStrokeColor)), None)
    val drawingInfoJValue = drawingInfo.getOrElse(defaultDrawingInfo).toJValue

    val layerDefinition: Map[String, Any] = Map(
      "name" -> layerName,
      "type" -> "Feature Layer",
      "objectIdField" -> oidField,
      "displayField" -> "",
      "typeIdField" -> "",
      "extent" -> mapExtent,
      "geometryType" -> GeometryType.toEsriTypeString(geometryType),
      "minScale" -> 0,
      "maxScale" -> 0,
      "description" -> "",
      "copyrightText" -> "",
      "defaultVisibility" -> true,
      "allowGeometryUpdates" -> true,
      "htmlPopupType" -> "esriServerHTMLPopupTypeNone",
      "useStandardizedQueries" -> true,
      "supportedQueryFormats" -> "JSON",
      "adminLayerInfo" -> Map(
        "tableName" -> qualifiedTableName,
        "tableExtent" -> Map(
          "xmin" -> extent.getXMin,
          "ymin" -> extent.getYMin,
          "xmax" -> extent.getXMax,
          "ymax" -> extent.getYMax,
          "spatialReference" -> Option(spatialReference).map(sr => Map(
            "wkid" -> sr.getLatestID,
            "sdesrid" -> sr.getLatestID
          ))
        ),
        "geometryField" -> Map(
          "name" -> geometryFieldName,
          "type" -> ""
        )
      ),
      "timeInfo" -> getTimeInfoDefinition(lastWriteInfo),
      "drawingInfo" -> drawingInfoJValue,
      "fields" -> getFieldsDefinition(fc, pseudoFields),
      "relationships" -> Seq()
    )
    Extraction.decompose(layerDefinition)
  }

  private def buildTableDefinition(tableName: String, layerName: String, drawingInfo: Option[DrawingInfo],
                                   lastWriteInfo: Option[ResultWriteInfo]): JValue = {
    // The table definition follows the feature-class one but has no extent, geometry or drawing
    // info entries. Its time info still comes from the last write.
    val fc = new Table(workspace.openTable(tableName))
    val qualifiedTableName = fc.getName
    val oidField = fc.getOIDFieldName

    val layerDefinition: Map[String, Any] = Map(
      "name" -> layerName,
      "type" -> "Table",
      "objectIdField" -> oidField,
      "displayField" -> "",
      "typeIdField" -> "",
      "minScale" -> 0,
      "maxScale" -> 0,
      "description" -> "",
      "copyrightText" -> "",
      "defaultVisibility" -> true,
      "allowGeometryUpdates" -> true,
      "htmlPopupType" -> "esriServerHTMLPopupTypeNone",
      "supportedQueryFormats" -> "JSON",
      "adminLayerInfo" -> Map(
        "tableName" -> qualifiedTableName
      ),
      "timeInfo" -> getTimeInfoDefinition(lastWriteInfo),
      "fields" -> getFieldsDefinition(fc),
      "relationships" -> Seq()
    )
    Extraction.decompose(layerDefinition)
  }

  private def getTimeInfoDefinition(lastWriteInfo: Option[ResultWriteInfo]) = {
    // Missing write info and missing result metadata both end up as Nil, so no time fields are
    // reported.
    val timeFields: Seq[String] = lastWriteInfo.map(_.resultMetadata.map(getTimeFields)) match {
      case Some(Some(fields)) => fields
      case _ => Nil
    }
    // The map followed by getOrElse(None) flattens the nested Option into a single Option of the
    // time extent.
    val timeExtent = lastWriteInfo.map(_.timeExtent).getOrElse(None)
    val (timeDuration, timeDurationUnits) = timeExtent.map { i =>
      // The extent is passed to calcTimeStep with 20. A Duration result gives the interval value
      // and the string form of its unit; any other result leaves both as null.
      calcTimeStep(i, 20)
    } match {
      case Some(Duration(d, u)) => (d, u.toString)
      case _ => (null, null)
    }
    // Without time fields, timeInfo is null even if a time extent exists. One field is treated as
    // the start field with a null end field. Two fields, for example Seq(start, end), fill both
    // startTimeField and endTimeField.
    if (timeFields.isEmpty) null
    else {
      Map(
        "startTimeField" -> timeFields(0),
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
  }

  private def getFieldsDefinition(datasetClass: IClass, ignoreFields: Seq[IField] = Nil) = {
    // Fields are read by index from 0 up to the field count minus one.
    val fcFields = for (i <- 0 until datasetClass.getFields.getFieldCount) yield datasetClass.getFields.getField(i)
    // Geometry fields are dropped first, then any field found in ignoreFields by contains, which
    // is how the pseudo fields are excluded.
    val fields = fcFields.filter {
      // Remove shape field
      _.getType != esriFieldType.esriFieldTypeGeometry
    }.filter {
      !ignoreFields.contains(_)
    }.map { esriField =>
      Map(
        "name" -> esriField.getName,
        "type" -> (esriField.getType match {
          // Each supported field type maps to its own constant name as a string. A field type
          // outside these cases raises a MatchError.
          case esriFieldType.esriFieldTypeSmallInteger => "esriFieldTypeSmallInteger"
          case esriFieldType.esriFieldTypeInteger => "esriFieldTypeInteger"
          case esriFieldType.esriFieldTypeSingle => "esriFieldTypeSingle"
          case esriFieldType.esriFieldTypeDouble => "esriFieldTypeDouble"
          case esriFieldType.esriFieldTypeString => "esriFieldTypeString"
          case esriFieldType.esriFieldTypeDate => "esriFieldTypeDate"
          case esriFieldType.esriFieldTypeOID => "esriFieldTypeOID"
          case esriFieldType.esriFieldTypeGeometry => "esriFieldTypeGeometry"
          case esriFieldType.esriFieldTypeBlob => "esriFieldTypeBlob"
          case esriFieldType.esriFieldTypeRaster => "esriFieldTypeRaster"
          case esriFieldType.esriFieldTypeGUID => "esriFieldTypeGUID"
          case esriFieldType.esriFieldTypeGlobalID => "esriFieldTypeGlobalID"
          case esriFieldType.esriFieldTypeXML => "esriFieldTypeXML"
        }),
        "alias" -> esriField.getName,
        // Not including editable, nullable, length
        "domain" -> null
      )
    }
    fields
  }

  /**
   * Turns the metadata's time type into the field names the schema resolves for the default time
   * names. Instant gives one name, Interval gives a start and an end name, and no time type gives
   * none. The local SchemaOps import supplies uniqueName on the schema.
   */
  private def getTimeFields(featureMetadata: FeatureMetadata): Seq[String] = {
    featureMetadata.timeType match {
      case Some(TimeType.Instant) =>
        import com.esri.arcgis.gae.io.util.SchemaOps
        Seq(featureMetadata.schema.uniqueName(FieldNameDefaults.Time))
      case Some(TimeType.Interval) =>
        import com.esri.arcgis.gae.io.util.SchemaOps
        Seq(
          featureMetadata.schema.uniqueName(FieldNameDefaults.StartTime),
          featureMetadata.schema.uniqueName(FieldNameDefaults.EndTime)
        )
      case _ =>
        Nil
    }
  }

  case class Field(name: String, esriType: String)

}
