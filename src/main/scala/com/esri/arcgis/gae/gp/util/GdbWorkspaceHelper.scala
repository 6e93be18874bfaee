/*
 * Moves data between ArcObjects geodatabase datasets and Spark. The companion object reads a whole
 * feature class on the driver through a search cursor and turns it into a FeatureRDD. It also
 * derives Spark schemas and FeatureMetadata from dataset proxies. The class wraps one workspace to
 * create, test for, open and delete tables or feature classes described by FeatureMetadata.
 * FldTypeUtil holds the field-type and value conversions that both parts use to translate between
 * geodatabase fields and Spark columns.
 */
package com.esri.arcgis.gae.gp.util

import java.io.IOException
import java.sql.Timestamp
import java.{util => ju}

import com.esri.arcgis.datasourcesGDB.SdeWorkspaceFactory
import com.esri.arcgis.gae.GAContext
import com.esri.arcgis.gae.ags.datastore.managed.FieldNameDefaults
import com.esri.arcgis.gae.io.sql.QueryFilter
import com.esri.arcgis.gae.io.util.SchemaOps
import com.esri.arcgis.gae.rdd.{FeatureMetadata, FeatureRDD, WrappedFeatureRDD}
import com.esri.arcgis.geodatabase._
import com.esri.arcgis.geodatabase.esriDatasetType._
import com.esri.arcgis.geodatabase.esriFieldType._
import com.esri.arcgis.geometry.{IGeometry, ISpatialReference}
import com.esri.arcgis.geoprocessing.GPUtilities
import com.esri.arcgis.interop.Cleaner
import com.esri.arcgis.st.geometry.GeometryType
import com.esri.arcgis.st.time.TimeType
import org.apache.spark.sql.types._

import scala.util.{Failure, Success, Try}

object GdbWorkspaceHelper {

  /**
   * Opens the workspace through the SDE factory from the connection string, passing 0 as the
   * second argument, and wraps it in a helper.
   */
  def fromSdeConnectionString(connectionString: String): GdbWorkspaceHelper = {
    val workspaceFactory = new WorkspaceFactory(new SdeWorkspaceFactory)
    val workspace = new Workspace(workspaceFactory.openFromString(connectionString, 0))
    new GdbWorkspaceHelper(workspace)
  }

  /**
   * Reads every matching row eagerly into driver memory, then spreads the list over 4 partitions.
   * Fields with no Spark mapping, such as the geometry, are left out of the schema, but their
   * positions still count. For fields OID, Shape, Name this gives fieldIndexes (0, 2), schema
   * [OID: Int, Name: String] and geometryIndex Some(1).
   */
  def makeFeatureRDD(ga: GAContext, catalogPath: String, queryFilter: Option[QueryFilter]): FeatureRDD = {
    val gpUtilities = new GPUtilities()
    val featureClass = gpUtilities.openFeatureClassFromString(catalogPath)

    val fieldSet = featureClass.getFields()
    val fields = for (i <- 0 until fieldSet.getFieldCount()) yield fieldSet.getField(i)

    val geometryField = fields.find(_.getType() == esriFieldTypeGeometry)
    val geometryType = geometryField map { f => GeometryType.fromEsriType(f.getGeometryDef().getGeometryType()) }
    // Option guards a null converted reference, and getOrElse(None) flattens the nesting, so a
    // class without a geometry field gets None.
    val geometrySref = geometryField map { f =>
      Option(AOTypeConvert.toJava(f.getGeometryDef().getSpatialReference()))
    } getOrElse(None)

    val (fieldIndexes, fieldTypes) = fields.zipWithIndex.flatMap { case (f, index) =>
      FldTypeUtil.sparkType(f.getType()) match {
        case Some(dataType) => Seq((index, new StructField(f.getName(), dataType, f.isNullable())))
        case None => Nil
      }
    }.unzip

    val metadata = FeatureMetadata(StructType(fieldTypes), geometrySref, geometryType = geometryType)

    // This position is in the full field list, which row.getValue expects, not in the reduced
    // schema.
    val geometryIndex = geometryField map { fields.indexOf(_) }

    // Only the where clause of the filter is used. With no filter or no clause, null is passed to
    // search.
    val cursorFilter = queryFilter.flatMap { _.whereClause }.map { wc =>
      val aoQueryFilter = new com.esri.arcgis.geodatabase.QueryFilter()
      aoQueryFilter.setWhereClause(wc.sql)
      aoQueryFilter
    }.orNull

    // With a recycling cursor each row's values are read inside the map below, before the next
    // fetch. All rows are read into a list before the cursor and the feature class are released.
    val cursor = featureClass.search(cursorFilter, true)

    // Each attribute array follows fieldIndexes, so its values line up with the StructFields in
    // fieldTypes. Geometry is null when the class has none. The finally block releases the cursor
    // and class even when reading a row throws.
    val features: Seq[com.esri.arcgis.gae.Feature] = try Iterator.continually(cursor.nextFeature())
      .takeWhile(_ != null).map { row =>
      val attributes = fieldIndexes.map(i => FldTypeUtil.esriValueToSparkValue(fields(i).getType(), row.getValue(i))).toArray[Any]
      val geometry = geometryIndex.map(i => AOTypeConvert.toJava(row.getValue(i).asInstanceOf[IGeometry])).orNull
      com.esri.arcgis.gae.Feature(attributes, geometry, null)
    }.toList finally {
      Cleaner.release(cursor)
      Cleaner.release(featureClass)
    }

    // The row count passed on is the length of the list already read, so it needs no extra Spark
    // job.
    val featureRDD = ga.sparkContext.makeRDD(features, 4)
    new WrappedFeatureRDD(ga, featureRDD, FeatureMetadata.toFeatureSchema(metadata), Some(features.length))
  }

  /**
   * The schema comes from getSparkFields, which drops shape, area and length for feature classes.
   * Geometry type and spatial reference come from the shape field, and tables get None for both.
   */
  def getDatasetSparkMetadata(datasetProxy: IDatasetProxy): FeatureMetadata = {
    val schema = StructType(getSparkFields(datasetProxy))
    val (geometryType, geometrySref) = findGeometryIField(datasetProxy) match {
      case Some(geometryField) =>
        (Some(GeometryType.fromEsriType(geometryField.getGeometryDef.getGeometryType)),
          Option(AOTypeConvert.toJava(geometryField.getGeometryDef.getSpatialReference)))
      case _ => (None, None)
    }
    FeatureMetadata(schema, geometrySref, geometryType = geometryType)
  }

  /**
   * Looks up the OID field by its reported name. A negative findField result, or a dataset that is
   * neither a feature class nor a table, yields None.
   */
  def findOidIField(dataset: IDatasetProxy): Option[IField] = {
    dataset.getType match {
      case `esriDTFeatureClass` | `esriDTTable` =>
        val iClassProxy = new IClassProxy(dataset)
        val fieldIndex = iClassProxy.findField(iClassProxy.getOIDFieldName)
        if (fieldIndex >= 0) {
          Some(iClassProxy.getFields.getField(fieldIndex))
        } else None
      case _ => None
    }
  }

  /**
   * A table yields None. Any dataset type other than feature class or table raises a MatchError.
   */
  def findGeometryIField(dataset: IDatasetProxy): Option[IField] = {
    dataset.getType match {
      case `esriDTFeatureClass` =>
        val fcProxy = new IFeatureClassProxy(dataset)
        val fieldSet = fcProxy.getFields
        val fields = for (i <- 0 until fieldSet.getFieldCount) yield fieldSet.getField(i)
        fields.find(_.getType() == esriFieldTypeGeometry)
      case `esriDTTable` => None
    }
  }

  /**
   * For a feature class, the area field, the length field and the field named as the shape field
   * are removed. The geometry is then described only in metadata, not as a column.
   */
  def getSparkFields(dataset: IDatasetProxy): Seq[StructField] = {
    dataset.getType match {
      case `esriDTFeatureClass` =>
        val fcProxy = new IFeatureClassProxy(dataset)
        val fieldSet = fcProxy.getFields
        val fields = for (i <- 0 until fieldSet.getFieldCount) yield fieldSet.getField(i)
        getSparkFields(fields.filter(f => f != fcProxy.getAreaField &&
          f != fcProxy.getLengthField && f.getName != fcProxy.getShapeFieldName))
      case `esriDTTable` =>
        val tableProxy = new ITableProxy(dataset)
        getSparkFields(tableProxy.getFields)
    }
  }

  /**
   * Collects every field by index and delegates to the Seq overload.
   */
  def getSparkFields(fieldSet: IFields): Seq[StructField] = {
    val fields = for (i <- 0 until fieldSet.getFieldCount) yield fieldSet.getField(i)
    getSparkFields(fields)
  }

  /**
   * Fields whose type sparkType cannot map are dropped, and the remaining order is kept.
   */
  def getSparkFields(fields: Seq[IField]): Seq[StructField] = {
    fields flatMap { f =>
      FldTypeUtil.sparkType(f.getType) match {
        case Some(dataType) => Seq(new StructField(f.getName, dataType, f.isNullable))
        case None => Nil
      }
    }
  }
}

/**
 * All create and open calls go through featureWorkspace, a feature-workspace view of the same
 * workspace, while name checks use the workspace directly.
 */
class GdbWorkspaceHelper(workspace: IWorkspace2) {

  val featureWorkspace = new IFeatureWorkspaceProxy(workspace)

  /**
   * The new dataset's fields are added in this order: a new OID field, one field per schema
   * column, optional date fields for time, then the shape field. New names come from uniqueName so
   * they do not collide with existing schema columns. The object returned by creation is released
   * at once, and later access reopens the dataset by name.
   */
  def createDatasetItem(datasetName: String, metadata: FeatureMetadata): Unit = {
    val geometryShapeFieldName = SchemaOps(metadata.schema).uniqueName(FieldNameDefaults.Geometry)

    val fields = new Fields()

    val objectIdField = new Field()
    objectIdField.setName(SchemaOps(metadata.schema).uniqueName(FieldNameDefaults.ObjectID))
    objectIdField.setType(esriFieldTypeOID)
    fields.addField(objectIdField)

    for (sparkField <- metadata.schema.fields) {
      // When a geometry is present, a column named like the shape field plus _area or _length (any
      // case) is renamed through uniqueName. For example, shape_area becomes a unique name when
      // the shape field is Shape.
      val name = if (metadata.geometryType.isDefined &&
        (sparkField.name.equalsIgnoreCase(s"${geometryShapeFieldName}_area") ||
          sparkField.name.equalsIgnoreCase(s"${geometryShapeFieldName}_length"))) {
        SchemaOps(metadata.schema).uniqueName(sparkField.name)
      } else sparkField.name

      val field = new Field()
      field.setName(name)
      field.setType(FldTypeUtil.esriType(sparkField.dataType))
      sparkField.dataType match {
        // Every string column gets this fixed length, whatever the data holds.
        case StringType => field.setLength(10485758)
        case _ =>
      }

      fields.addField(field)
    }

    // Interval time adds two date fields, start and end. Instant adds one, and no time type adds
    // none.
    metadata.timeType match {
      case Some(TimeType.Interval) =>
        val start = new Field()
        start.setName(SchemaOps(metadata.schema).uniqueName(FieldNameDefaults.StartTime))
        start.setType(esriFieldTypeDate)
        fields.addField(start)
        val end = new Field()
        end.setName(SchemaOps(metadata.schema).uniqueName(FieldNameDefaults.EndTime))
        end.setType(esriFieldTypeDate)
        fields.addField(end)
      case Some(TimeType.Instant) =>
        val time = new Field()
        time.setName(SchemaOps(metadata.schema).uniqueName(FieldNameDefaults.Time))
        time.setType(esriFieldTypeDate)
        fields.addField(time)
      case _ =>
    }

    metadata.geometryType match {
      case Some(geomType) =>
        val geometryDef = new GeometryDef
        geometryDef.setGeometryType(GeometryType.toEsriTypeOrdinal(geomType))
        // With no spatial reference in the metadata, null is set on the geometry definition.
        val spatialReference: ISpatialReference = metadata.sref.map(
          AOTypeConvert.toArcObjects(_)).orNull
        geometryDef.setSpatialReferenceByRef(spatialReference)
        val shapeFld = new Field
        shapeFld.setName(geometryShapeFieldName)
        shapeFld.setType(esriFieldTypeGeometry)
        shapeFld.setGeometryDefByRef(geometryDef)
        fields.addField(shapeFld)
        Cleaner.release(
          featureWorkspace.createFeatureClass(datasetName, fields, null, null,
            esriFeatureType.esriFTSimple, geometryShapeFieldName, "")
        )
      case None =>
        Cleaner.release(
          featureWorkspace.createTable(datasetName, fields, null, null, "")
        )
    }
  }

  /**
   * Opening first means a missing name fails with the IOException from openAO.
   */
  def delete(datasetName: String): Unit = {
    open(datasetName).delete()
  }

  /**
   * A name counts as existing if it is taken by either a table or a feature class.
   */
  def exists(datasetName: String): Boolean = workspace.isNameExists(esriDTTable, datasetName) ||
    workspace.isNameExists(esriDTFeatureClass, datasetName)

  /**
   * Tries the name as a feature class first, then as a table. Only the table failure becomes the
   * cause of the IOException.
   */
  def openAO(datasetName: String): IClass = {
    Try(featureWorkspace.openFeatureClass(datasetName)) match {
      case Success(datasetIClass) => datasetIClass
      case Failure(_) => Try(featureWorkspace.openTable(datasetName)) match {
        case Success(datasetIClass) => datasetIClass
        case Failure(e) => throw new IOException(s"Failed to open dataset: $datasetName", e)
      }
    }
  }

  /**
   * Both the opened class and its proxy are registered with the tracker supplied by
   * trackArcObjects before the type is read.
   */
  def getDatasetType(datasetName: String): Int = trackArcObjects { ao: ArcObjectsTracker =>
    val datasetIClass = openAO(datasetName)
    ao.track(datasetIClass)
    val dataset = ao.track(new IDatasetProxy(datasetIClass))
    dataset.getType
  }

  /**
   * The returned proxy is not tracked or released here, so the caller owns it.
   */
  def open(datasetName: String): IDatasetProxy = {
    val dataset = openAO(datasetName)
    new IDatasetProxy(dataset)
  }
}

object FldTypeUtil {

  /**
   * Turns a field type code into its constant name. Codes not listed raise a MatchError.
   */
  def esriTypeString(typeEnum: Int): String = typeEnum match {
    case `esriFieldTypeBlob` => "esriFieldTypeBlob"
    case `esriFieldTypeDate` => "esriFieldTypeDate"
    case `esriFieldTypeDouble` => "esriFieldTypeDouble"
    case `esriFieldTypeGeometry` => "esriFieldTypeGeometry"
    case `esriFieldTypeGlobalID` => "esriFieldTypeGlobalID"
    case `esriFieldTypeGUID` => "esriFieldTypeGUID"
    case `esriFieldTypeInteger` => "esriFieldTypeInteger"
    case `esriFieldTypeOID` => "esriFieldTypeOID"
    case `esriFieldTypeRaster` => "esriFieldTypeRaster"
    case `esriFieldTypeSingle` => "esriFieldTypeSingle"
    case `esriFieldTypeSmallInteger` => "esriFieldTypeSmallInteger"
    case `esriFieldTypeString` => "esriFieldTypeString"
    case `esriFieldTypeXML` => "esriFieldTypeXML"
  }

  /**
   * LongType maps to a double field, so 64-bit integers are stored as doubles. Spark types not
   * listed, such as BooleanType, raise a MatchError.
   */
  def esriType(dataType: DataType): Int = dataType match {
    case DateType | TimestampType => esriFieldTypeDate
    case DoubleType => esriFieldTypeDouble
    case FloatType => esriFieldTypeSingle
    case IntegerType => esriFieldTypeInteger
    case LongType => esriFieldTypeDouble
    case ByteType => esriFieldTypeSmallInteger
    case ShortType => esriFieldTypeSmallInteger
    case StringType => esriFieldTypeString
    case BinaryType => esriFieldTypeBlob
  }

  /**
   * OID reads as IntegerType. GUID, GlobalID, Geometry, Raster, XML and any other code give None,
   * which callers treat as a field to skip.
   */
  def sparkType(esriType: Int): Option[DataType] = esriType match {
    case `esriFieldTypeBlob` => Some(BinaryType)
    case `esriFieldTypeDate` => Some(TimestampType)
    case `esriFieldTypeDouble` => Some(DoubleType)
    case `esriFieldTypeInteger` => Some(IntegerType)
    case `esriFieldTypeOID` => Some(IntegerType)
    case `esriFieldTypeSingle` => Some(FloatType)
    case `esriFieldTypeSmallInteger` => Some(ShortType)
    case `esriFieldTypeString` => Some(StringType)
    case _ => None
  }

  /**
   * Null passes through for every type. Dates become Timestamps with the same millisecond value,
   * and numbers are unboxed by cast. Callers pass only types that sparkType maps, and any other
   * type raises a MatchError.
   */
  def esriValueToSparkValue(esriType: Int, value: AnyRef): Any = {
    if (value == null)
      null
    else esriType match {
      case `esriFieldTypeBlob` => value.asInstanceOf[Array[Byte]]
      case `esriFieldTypeDate` => new Timestamp(value.asInstanceOf[ju.Date].getTime)
      case `esriFieldTypeDouble` => value.asInstanceOf[Double]
      case `esriFieldTypeInteger` => value.asInstanceOf[Int]
      case `esriFieldTypeOID` => value.asInstanceOf[Int]
      case `esriFieldTypeSingle` => value.asInstanceOf[Float]
      case `esriFieldTypeSmallInteger` => value.asInstanceOf[Short]
      case `esriFieldTypeString` => value.asInstanceOf[String]
    }
  }
}
