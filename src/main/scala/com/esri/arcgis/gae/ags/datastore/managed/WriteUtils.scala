package com.esri.arcgis.gae.ags.datastore.managed

import com.esri.arcgis.datasourcesGDB.SdeWorkspaceFactory
import com.esri.arcgis.gae.gp.util._
import com.esri.arcgis.gae.io.datastore.SpecialColumnInfo
import com.esri.arcgis.gae.rdd._
import com.esri.arcgis.geodatabase._
import com.esri.arcgis.geodatabase.esriDatasetType._
import com.esri.arcgis.geodatabase.esriFieldType._
import com.esri.arcgis.st.{AttributeDataType, TimeInfo, Attribute, FeatureSchema}
import com.esri.arcgis.st.geometry.GeometryType
import com.esri.arcgis.st.time.TimeType

import scala.collection.mutable.ArrayBuffer

object WriteUtils {

  /**
   * Strip fields, geometry, and/or time information from an RDD of features.
   * @param features RDD of features to strip
   * @param fieldsToStrip Optional sequence of field names to remove from the features and feature schema
   * @param stripGeometryField Optional boolean indicating whether to remove the geometry information (defaults to false)
   * @param stripTimeField Optional boolean indicating whether to remove the time information (defaults to false)
   * @return RDD of stripped features
   */
  def stripFromFeatures(features: FeatureRDD, fieldsToStrip: Option[Seq[String]] = None, stripGeometryField: Option[Boolean] = None,
                        stripTimeField: Option[Boolean] = None): FeatureRDD = {

    lazy val newFeatures: FeatureRDD = fieldsToStrip match {
      case Some(stripFields) =>
        // Subtracting through Sets means the kept fields follow Set iteration order, not the
        // schema's order. Names in stripFields that are not in the schema are ignored.
        val fieldsToSelect = (features.featureSchema.attributeNames.toSet -- stripFields.toSet).toSeq
        features.select(fieldsToSelect:_*)
      case None => features
    }

    // A missing flag means the geometry is kept.
    val stripGeometry = stripGeometryField match {
      case Some(b) => b
      case None => false
    }
    // A missing flag means the time is kept.
    val stripTime = stripTimeField match {
      case Some(b) => b
      case None => false
    }

    // Adjust the feature schema accordingly
    val schema = newFeatures.featureSchema
    // The schema and the records must be stripped the same way, because the result pairs the
    // mapped records with newSchema.
    val newSchema = (stripGeometry, stripTime) match {
      case (false, false) => schema
      case (false, true) => schema.copy(time = None)
      case (true, false) => schema.copy(geometry = None)
      case (true, true) => schema.copy(geometry = None, time = None)
    }

    // Remove geometry and/or time from features
    (stripGeometry, stripTime) match {
      case (false, false) => newFeatures
      case (false, true) => FeatureRDD(newFeatures.map(_.withTime(null)), newSchema)
      case (true, false) => FeatureRDD(newFeatures.map(_.withGeometry(null)), newSchema)
      case (true, true) => FeatureRDD(newFeatures.map(_.copyFeature(geometry = null, time = null)), newSchema)
    }
  }

  sealed trait MismatchReason
  case class TypeMismatch(expectedType: String, actualType: String) extends MismatchReason
  case class NullabilityMismatch(expectedNullability: String, actualNullability: String) extends MismatchReason
  /**
   * isMismatch is true exactly when reason is non-empty, because each failed check appends one
   * reason.
   */
  case class MismatchFieldCheckDescription(isMismatch: Boolean, reason: Seq[MismatchReason])

  /*
   * The data types are compatible when they are equal, when an Int8 is appended to any numeric type, or when
   *   a narrower numeric type is appended to one of the wider numeric types listed below (and Float64 to Int64).
   *   Otherwise a TypeMismatch with the existing and the appended type is recorded.
   * If the existing field requires a value and the append field is nullable, which would add nulls to a non-nullable field,
   *   a NullabilityMismatch is recorded.
   * The field is mismatched if either check found a mismatch.
   */
  def isMismatchedField(existingAttribute: Attribute, appendAttribute: Attribute): MismatchFieldCheckDescription = {
    val reason = ArrayBuffer[MismatchReason]()
    val appendAttributeType = appendAttribute.dataType
    val existingAttributeType = existingAttribute.dataType
    // Check that the attribute data types are compatible
    val foundTypeMismatch = (appendAttributeType, existingAttributeType) match {
      // The guard accepts Int8 into any numeric existing type, including Int8 itself. A
      // non-numeric existing type falls through to the equality check.
      case (AttributeDataType.Int8, a) if a.isInstanceOf[com.esri.arcgis.st.NumericDataType] => false
      case (AttributeDataType.Int16, AttributeDataType.Int32) => false
      case (AttributeDataType.Int16, AttributeDataType.Int64) => false
      case (AttributeDataType.Int16, AttributeDataType.Float32) => false
      case (AttributeDataType.Int16, AttributeDataType.Float64) => false
      case (AttributeDataType.Int32, AttributeDataType.Int64) => false
      case (AttributeDataType.Int32, AttributeDataType.Float64) => false
      case (AttributeDataType.Int64, AttributeDataType.Float64) => false
      case (AttributeDataType.Float32, AttributeDataType.Float64) => false
      case (AttributeDataType.Float64, AttributeDataType.Int64) => false
      // Equal types land here and count as compatible. Only differing types record a TypeMismatch,
      // with the existing type first and the appended type second.
      case (_, _) =>
        val mismatch = appendAttributeType != existingAttributeType
        if (mismatch) reason += TypeMismatch(existingAttributeType.toString, appendAttributeType.toString)
        mismatch
    }
    // Check that the nullability isn't being violated (a nullable field can not be appended to a non-nullable field)
    val appendAttributeIsNullable = appendAttribute.nullable
    val existingAttributeIsNullable = existingAttribute.nullable
    // Only a nullable field going into a non-nullable field fails. A nullable existing field
    // accepts either kind.
    val foundNullabilityMismatch = existingAttributeIsNullable == false && appendAttributeIsNullable == true
    if (foundNullabilityMismatch) reason += NullabilityMismatch(existingAttributeIsNullable.toString, appendAttributeIsNullable.toString)
    // Check to see if there is an overall mismatch (just to avoid having to search for non-empty reasons to see if there was a mismatch)
    val isMismatch = foundTypeMismatch || foundNullabilityMismatch
    MismatchFieldCheckDescription(isMismatch, reason)
  }

  case class MismatchedField(fieldName: String, reason: String)

  def findMismatchedFields(appendFeatureSchema: FeatureSchema, currentFeatureSchema: FeatureSchema): Map[String, Seq[MismatchReason]] = {
    var mismatchedFields: Map[String, Seq[MismatchReason]] = Map()
    // Every appended field is compared with every existing field, with names matched exactly. If a
    // name repeats, the last mismatching pair wins in the map.
    for (appendAttribute <- appendFeatureSchema.attributes; existingAttribute <- currentFeatureSchema.attributes) {
      if (appendAttribute.name == existingAttribute.name) {
        val mismatchResults = isMismatchedField(existingAttribute, appendAttribute)
        if (mismatchResults.isMismatch) {
          // Only mismatched fields get an entry. Fields that match, or that exist on one side
          // only, are absent from the map.
          mismatchedFields += appendAttribute.name -> mismatchResults.reason
        }
      }
    }
    mismatchedFields
  }

  /**
   * Struct to hold results from findMissingExtraMisMatchedFields().
   * @param missingFields names of the fields that exist in the current feature schema but not in the set of fields to append
   * @param extraFields names of the fields that exist in the set of fields to append but not in the current feature schema
   * @param mismatchedFields names of the fields that have the same name between existing and appending fields
   *                         but differ in field type or nullability, with the reasons for the difference
   */
  case class MissingExtraMismatchedFields(missingFields: Seq[String], extraFields: Seq[String],
                                          mismatchedFields: Map[String, Seq[MismatchReason]])

  /**
   * Determines missing, extra, and mismatched fields between the current feature schema and the set of fields to append.
   * @param appendFeatureSchema set of fields to append to the current set of fields
   * @param currentFeatureSchema current set of fields
   * @return a MissingExtraMismatchedFields class holding the missing, extra, and mismatched set of fields.
   */
  def findMissingExtraMisMatchedFields(appendFeatureSchema: FeatureSchema, currentFeatureSchema: FeatureSchema): MissingExtraMismatchedFields = {
    val currentSchemaAttributeNames = currentFeatureSchema.attributeNames.toSet
    val appendingAttributeNames = appendFeatureSchema.attributeNames.toSet
    val intersectionOfFieldNames = currentSchemaAttributeNames.intersect(appendingAttributeNames).toSeq
    // For example, current {a, b, c} and append {b, c, d} share {b, c}, giving missing {a} and
    // extra {d}.
    val missingFields = (currentSchemaAttributeNames -- intersectionOfFieldNames).toSeq
    val extraFields = (appendingAttributeNames -- intersectionOfFieldNames).toSeq
    // With no shared names, the pairwise scan cannot find anything, so it is skipped and an empty
    // map is returned.
    val mismatchedFieldsWithReasons = if (intersectionOfFieldNames.isEmpty) {
      Map[String, Seq[MismatchReason]]()
    } else {
      findMismatchedFields(appendFeatureSchema, currentFeatureSchema)
    }
    MissingExtraMismatchedFields(missingFields, extraFields, mismatchedFieldsWithReasons)
  }

  /**
   * Returns the feature schema of the table in the relational data store
   * @param dataStore data store to query for schema
   * @param tableName name of table in the data store
   * @param specialColumnInfo special column information; its start and end time columns determine the time info
   * @return FeatureSchema of persisted features
   */
  def getFeatureSchemaFromRelationalDataStore(dataStore: RelationalDataStore, tableName: String,
                                              specialColumnInfo: SpecialColumnInfo): FeatureSchema = {

    /**
     * Get the set of persistable fields from the IClass excluding any field in the ignore fields list or a non-persistable field.
     * Note: A non-persistable field is defined as a Geometry column (esriFieldTypeGeometry)
     * @param datasetClass IClass that holds the information about the fields in the class
     * @param ignoreFields Optional sequence of fields to exclude. Defaults to Nil.
     * @return a sequence of persistable fields excluding any field in the ignore fields or any non-persistable field
     */
    def getFields(datasetClass: IClass, oidFieldName: String, ignoreFields: Seq[IField] = Nil): ArrayBuffer[Attribute] = {
      val fcFields = for (i <- 0 until datasetClass.getFields.getFieldCount) yield datasetClass.getFields.getField(i)
      // Transfer all fields except geometry and ignore fields to the attributes array
      val fields: ArrayBuffer[Attribute] = ArrayBuffer()
      // Geometry columns are excluded here. A feature class describes its shape separately through
      // GeometryInfo.
      fcFields.filter(_.getType != esriFieldTypeGeometry).filter(f => !ignoreFields.contains(f))
        .foreach { field =>
        fields += Attribute(field.getName,
          AttributeDataType.fromEsriType(FldTypeUtil.esriTypeString(field.getType)),
          field.isNullable)
      }
      fields
    }

    def findGlobalIDFieldName(datasetClass: IClass): Option[String] = {
      val fcFields = for (i <- 0 until datasetClass.getFields.getFieldCount) yield datasetClass.getFields.getField(i)
      // This returns the first field of this type, or None when the class has no such field.
      fcFields.find(field => field.getType == esriFieldTypeGlobalID).map(_.getName)
    }

    def createFeatureSchemaFromTable(tableName: String,
                                     workspace: Workspace): FeatureSchema = {
      trackArcObjects { ao =>
        // Get OID field name
        val featureTable = ao.track(new Table(workspace.openTable(tableName)))
        val oidField = featureTable.getOIDFieldName
        // Create attributes
        val attributes = getFields(featureTable, oidField)
        // A plain table has no shape column, so its schema never carries geometry info.
        val geometry = None
        // Create time
        val timeType = (specialColumnInfo.startTime, specialColumnInfo.endTime) match {
          // A type pattern never matches null. So a null start time yields no time info even when
          // an end time is set. A start with a null end is an Instant, and both set is an
          // Interval.
          case (start: String, null) => Some(TimeType.Instant)
          case (start: String, end: String) => Some(TimeType.Interval)
          case _ => None
        }
        val time = timeType match {
          case Some(time_type) => Some(TimeInfo(time_type))
          case None => None
        }
        FeatureSchema(attributes, geometry, time)
      }
    }

    def createFeatureSchemaFromFeatureClass(tableName: String,
                                            workspace: Workspace): FeatureSchema = {
      trackArcObjects { ao =>
        // Get OID field name
        val featureClass = ao.track(new FeatureClass(ao.track(workspace.openFeatureClass(tableName))))
        val oidField = featureClass.getOIDFieldName
        // Create attributes
        val attributes = getFields(featureClass, oidField)
        // Create geometry
        val geometryType = GeometryType.fromEsriType(featureClass.getShapeType)
        val spatialReference = AOTypeConvert.toJava(featureClass.getSpatialReference)
        val geometry = Some(com.esri.arcgis.st.GeometryInfo(geometryType, Some(spatialReference)))
        // Create time
        val timeType = (specialColumnInfo.startTime, specialColumnInfo.endTime) match {
          // As in the table case, time info needs a non-null start time. The end time only chooses
          // between Instant and Interval.
          case (start: String, null) => Some(TimeType.Instant)
          case (start: String, end: String) => Some(TimeType.Interval)
          case _ => None
        }
        val time = timeType match {
          case Some(time_type) => Some(TimeInfo(time_type))
          case None => None
        }
        // Return schema
        FeatureSchema(attributes, geometry, time)
      }
    }

    trackArcObjects { ao =>
      // Open workspace
      val workspaceFactory = ao.track(new WorkspaceFactory(new SdeWorkspaceFactory))
      val workspace = ao.track(new Workspace(workspaceFactory.openFromString(dataStore.getConnectionString(), 0)))
      val workspaceHelper = new GdbWorkspaceHelper(workspace)
      val datasetType = workspaceHelper.getDatasetType(tableName)
      // Only feature classes and tables produce a schema. Every other dataset type is rejected.
      datasetType match {
        case `esriDTFeatureClass` =>
          createFeatureSchemaFromFeatureClass(tableName, workspace)
        case `esriDTTable` =>
          createFeatureSchemaFromTable(tableName, workspace)
        case _ =>
          throw new UnsupportedOperationException("Dataset type '" + datasetType + "' not supported")
      }
    }
  }

  def convertDataTypeString(dataTypeString: String): String = {
    // The input is matched lowercased, and an unmapped name is returned lowercased too. For
    // example, "Float64" becomes "double" and "Int64" becomes "int64".
    dataTypeString.toLowerCase match {
      case "float32" => "float"
      case "float64" => "double"
      case "int32" => "int"
      case "int16" => "smallint"
      case "date" => "timestamp"
      case s:String => s
    }
  }
}
