/*
 * Produces the JSON layer definition for a result table held in a relational geodatabase. It opens
 * an SDE workspace from the data store's connection string and asks which kind of dataset the
 * named table is. From that it builds either a feature-layer definition, which carries extent,
 * geometry and drawing info, or a plain table definition. Both paths share helpers for the field
 * list, the GlobalID field and time info, and open their ArcObjects inside trackArcObjects blocks.
 * Each definition is assembled as nested Scala maps and converted to a json4s JValue with
 * Extraction.decompose and the implicit formats.
 */
package com.esri.arcgis.gae.gp.result

import com.esri.arcgis.datasourcesGDB.SdeWorkspaceFactory
import com.esri.arcgis.gae.ags.datastore.managed.{FieldNameDefaults, RelationalDataStore}
import com.esri.arcgis.gae.gp.renderer.{DrawingInfo, Renderer}
import com.esri.arcgis.gae.gp.result.LayerDefinitionBuilder.DatasetType
import com.esri.arcgis.gae.gp.util._
import com.esri.arcgis.gae.gp.util.AOTypeConvert._
import com.esri.arcgis.gae.gp.util.FldTypeUtil._
import com.esri.arcgis.geodatabase.{IClass, IField, Workspace, WorkspaceFactory}
import com.esri.arcgis.geodatabase.esriDatasetType._
import com.esri.arcgis.geodatabase.esriFieldType._
import com.esri.arcgis.st.FeatureSchema
import com.esri.arcgis.st.geometry.{GeometryType, ImplicitEnvelope2DOps, MapGeometry, SpatialReference}
import com.esri.arcgis.st.time._
import org.json4s.JsonAST.JValue

/**
 * The data store is used only for its connection string; a new workspace is opened on every
 * buildLayerDefinition call.
 */
class RelationalLayerDefinitionBuilder(dataStore: RelationalDataStore) extends LayerDefinitionBuilder {

  override def buildLayerDefinition(tableName: String, layerName: String, drawingInfo: Option[DrawingInfo], lastWriteInfo: Option[ResultWriteInfo]): LayerDefinition = {
    trackArcObjects { implicit ao =>
      val workspaceFactory = ao.track(new WorkspaceFactory(new SdeWorkspaceFactory))
      val workspace = ao.track(new Workspace(workspaceFactory.openFromString(dataStore.getConnectionString(), 0)))
      val workspaceHelper = new GdbWorkspaceHelper(workspace)
      // Only feature classes and plain tables are handled; any other dataset type reported by the
      // workspace helper throws UnsupportedOperationException.
      val datasetType = workspaceHelper.getDatasetType(tableName)
      datasetType match {
        case `esriDTFeatureClass` =>
          LayerDefinition(
            DatasetType.FeatureLayer,
            buildFeatureClassDefinition(tableName, layerName, drawingInfo, lastWriteInfo, workspace)
          )
        case `esriDTTable` =>
          LayerDefinition(
            DatasetType.Table,
            buildTableDefinition(tableName, layerName, drawingInfo, lastWriteInfo, workspace)
          )
        case _ =>
          throw new UnsupportedOperationException(s"Dataset type '$datasetType' not supported")
      }
    }
  }

  private def buildFeatureClassDefinition(tableName: String, layerName: String, drawingInfo: Option[DrawingInfo], lastWriteInfo: Option[ResultWriteInfo], workspace: Workspace): JValue = {
    import org.json4s.Extraction

    trackArcObjects { implicit ao =>
      // Both the raw feature class from openFeatureClass and its wrapper are registered with the
      // tracker of this block.
      val fc = ao.track(new com.esri.arcgis.geodatabase.FeatureClass(ao.track(workspace.openFeatureClass(tableName))))

      val geometryType = GeometryType.fromEsriType(fc.getShapeType)
      val spatialReference: SpatialReference = toJava(fc.getSpatialReference)
      // The extent recorded by the last write takes precedence; the extent stored on the feature
      // class is used only when lastWriteInfo is None or carries no spaceExtent.
      val mapExtent: MapGeometry = MapGeometry(
        lastWriteInfo.flatMap(_.spaceExtent).getOrElse(toJava(fc.getExtent)),
        spatialReference
      )
      val qualifiedTableName: String = fc.getName // fully qualified
      // if the layer is empty extent is the world extent in the spatial reference of the layer
      if (mapExtent.getGeometry.isEmpty && (spatialReference ne null)) {
        mapExtent.setGeometry(spatialReference.getFullWorldExtent.toEnvelope)
      }
      // The adminLayerInfo tableExtent bounds are read from this value, so the geometry in
      // mapExtent must be an Envelope, including the world-extent replacement above.
      val extent = mapExtent.getGeometry.asInstanceOf[com.esri.core.geometry.Envelope]

      val oidField: String = fc.getOIDFieldName
      // A table without a GlobalID-typed field gets an empty string here rather than an absent
      // key.
      val gidField: String = findGlobalIDFieldName(fc).getOrElse("")
      // Length and area fields are excluded from the published field list, and a null entry is
      // dropped when the class lacks one of them.
      val pseudoFields: Seq[IField] = Seq(fc.getLengthField, fc.getAreaField).filter(_ ne null)
      val geometryFieldName: String = fc.getShapeFieldName

      // Used only when the caller passes no drawing info: a simple renderer for the layer's
      // geometry type with the default fill and stroke colors.
      val defaultDrawingInfo = DrawingInfo(Renderer.simple(geometryType, Some(defaultFillColor), Some(defaultStrokeColor)), None)
      val drawingInfoJValue = drawingInfo.getOrElse(defaultDrawingInfo).toJValue

      val layerDefinition: Map[String, Any] = Map(
        "name" -> layerName,
        "type" -> DatasetType.FeatureLayer.typeString,
        "objectIdField" -> oidField,
        "globalIdField" -> gidField,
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
            "spatialReference" -> Map(
              "wkid" -> spatialReference.getLatestID,
              "sdesrid" -> spatialReference.getLatestID
            )
          ),
          "geometryField" -> Map(
            "name" -> geometryFieldName,
            "type" -> ""
          )
        ),
        "timeInfo" -> getTimeInfoDefinition(lastWriteInfo),
        "drawingInfo" -> drawingInfoJValue,
        "fields" -> getFieldsDefinition(fc, oidField, pseudoFields),
        "relationships" -> Seq[JValue]()
      )

      // The map mixes strings, numbers, nested maps, JValues and null, so the result depends on
      // how formats serialises each of these values.
      Extraction.decompose(layerDefinition)(formats)
    }
  }

  private def buildTableDefinition(tableName: String, layerName: String, drawingInfo: Option[DrawingInfo], lastWriteInfo: Option[ResultWriteInfo], workspace: Workspace): JValue = {
    import org.json4s.Extraction

    trackArcObjects { implicit ao =>
      // The table branch has no geometry, extent or drawing info; the drawingInfo parameter is
      // accepted but not read here.
      val table = ao.track(new com.esri.arcgis.geodatabase.Table(workspace.openTable(tableName)))

      val qualifiedTableName: String = table.getName // fully qualified
      val oidField: String = table.getOIDFieldName
      val gidField: String = findGlobalIDFieldName(table).getOrElse("")

      val layerDefinition: Map[String, Any] = Map(
        "name" -> layerName,
        "type" -> DatasetType.Table.typeString,
        "objectIdField" -> oidField,
        "globalIdField" -> gidField,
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
        "fields" -> getFieldsDefinition(table, oidField),
        "relationships" -> Seq[JValue]()
      )

      Extraction.decompose(layerDefinition)(formats)
    }
  }

  /**
   * Returns null, not a map, when the schema of the last write yields no time fields, so the
   * layer's timeInfo entry becomes null.
   */
  private def getTimeInfoDefinition(lastWriteInfo: Option[ResultWriteInfo]) = {
    val timeFields = lastWriteInfo.flatMap(_.resultSchema.map(getTimeFields)).getOrElse(Nil)
    // The getOrElse flattens Option[Option[...]]: a missing write and a write without a time
    // extent both give None.
    val timeExtent = lastWriteInfo.map(_.timeExtent).getOrElse(None)

    // The interval comes from calcTimeStep(extent, 20); without a time extent both timeInterval
    // and timeIntervalUnits are null.
    val (timeDuration, timeDurationUnits) = timeExtent.map(calcTimeStep(_, 20)) match {
      case Some(Duration(d, u)) => (d, u.esriTypeString)
      case _ => (null, null)
    }
    if (timeFields.isEmpty) null
    else Map(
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

  /**
   * Returns the name of the first field whose type is GlobalID; None when no field has that type.
   */
  private def findGlobalIDFieldName(datasetClass: IClass): Option[String] = {
    val fcFields = for (i <- 0 until datasetClass.getFields.getFieldCount) yield datasetClass.getFields.getField(i)
    fcFields.find(_.getType == esriFieldTypeGlobalID).map(_.getName)
  }

  /**
   * Fields in ignoreFields are removed with contains, that is by equality against the IField
   * objects passed in.
   */
  private def getFieldsDefinition(datasetClass: IClass, oidFieldName: String, ignoreFields: Seq[IField] = Nil) = {
    val fcFields = for (i <- 0 until datasetClass.getFields.getFieldCount) yield datasetClass.getFields.getField(i)
    // geometry fields are skipped
    fcFields.filter(_.getType != esriFieldTypeGeometry).filter(!ignoreFields.contains(_)).map { field =>
      // Only an OID-typed field whose name matches the class's OID field name gets the
      // non-editable, non-nullable OID entry; an OID-typed field with another name falls through
      // to the generic branch.
      if (field.getType == esriFieldTypeOID && field.getName == oidFieldName) {
        Map(
          "name" -> field.getName,
          "alias" -> field.getName,
          "type" -> "esriFieldTypeOID",
          "domain" -> null,
          "editable" -> false,
          "nullable" -> false
        )
      } else if (field.getType == esriFieldTypeGlobalID){
        // GlobalID fields are always published with a fixed length of 38 and as non-editable and
        // non-nullable.
        Map(
          "name" -> field.getName,
          "alias" -> field.getName,
          "type" -> "esriFieldTypeGlobalID",
          "length" -> 38,
          "domain" -> null,
          "editable" -> false,
          "nullable" -> false
        )
      } else Map(
        "name" -> field.getName,
          "type" -> esriTypeString(field.getType),
          "alias" -> field.getName,
          "domain" -> null
      )
    }
  }

  /**
   * Time fields are looked up by the default field names through findUniqueName: one for Instant,
   * start and end for Interval, and none when the schema has no time type.
   */
  private def getTimeFields(featureSchema: FeatureSchema) = {
    featureSchema.timeType match {
      case Some(TimeType.Instant) => Seq(featureSchema.findUniqueName(FieldNameDefaults.Time))
      case Some(TimeType.Interval) => Seq(featureSchema.findUniqueName(FieldNameDefaults.StartTime), featureSchema.findUniqueName(FieldNameDefaults.EndTime))
      case _ => Nil
    }
  }

  case class Field(name: String, esriType: String)
}
