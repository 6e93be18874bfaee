package com.esri.arcgis.gae.ags.datastore.manifest

import com.esri.arcgis.gae.GAContext
import com.esri.arcgis.gae.l10n.LocalizableLogger
import com.esri.arcgis.st.api.io.Property.{DataType, FileFormatNamePropertyKey}
import com.esri.arcgis.st.api.io.{DataSource, DataSourceProvider, DatasetDefinition, Property}
import com.esri.arcgis.st.geometry.SpatialReference
import com.esri.arcgis.st.io.fs.FileSystemDataSource
import com.esri.arcgis.st.io.fs.format.DelimitedFileFormat
import com.esri.arcgis.st.io.{DataPipeUtil, ExtensionManager}
import com.esri.core.geometry.Geometry
import org.json4s.{DefaultFormats, Formats, JString, jvalue2extractable, jvalue2monadic}
import org.json4s.jackson.Serialization
import org.json4s.native.JsonMethods.parse

import scala.util.{Success, Try}

/**
  * Provides access to a data source plug-in.
  * @param dataSource Data source plug-in
  */
class ExtensionDataStore(dataSource: DataSource) extends ManifestDataStore {

  private val log: LocalizableLogger = LocalizableLogger.forClass[ExtensionDataStore]

  /**
    * User hints translation.
    * Format hints use different keys. This translates format hint keys to the data source property keys.
    */
  private lazy val userHintsTranslation: Map[String, String] = Map(
    "fieldNames" -> Property.FieldNamesPropertyKey,
    "delimiter" -> DelimitedFileFormat.property.fieldDelimiter.name
  )

  /**
    * Gets the names of discoverable datasets.
    * @return the names of all the discoverable datasets.
    */
  override def discoverDatasets(): Seq[String] = dataSource.discoverDatasetNames()

  /**
    * Discovers the metadata of a dataset.
    * @param datasetName Dataset name
    * @param formatHints Format hints
    * @return discovered dataset metadata if successful, failure otherwise
    */
  override def discoverDatasetMetadata(datasetName: String, formatHints: Map[String, String]): Try[DatasetMetadata] = {
    // Hint keys are translated before discovery. A failure in discovery or in toDatasetMetadata,
    // such as an unknown field type or geometry type, ends up as a Failure rather than being
    // thrown.
    Try(dataSource.discoverDatasetDefinition(datasetName, translatePropertyKeys(formatHints, userHintsTranslation))).map(toDatasetMetadata)
  }

  /**
    * Validates the metadata of a dataset.
    * @param datasetName Dataset name
    * @param datasetMetadata Metadata to validate for the dataset
    * @return validated metadata if successful, failure otherwise
    */
  override def validateDatasetMetadata(datasetName: String, datasetMetadata: DatasetMetadata): Try[DatasetMetadata] = {
    Success(datasetMetadata)
  }

  /**
    * Returns true if the dataset exists in the workspace.
    * @param datasetName Dataset name
    * @param datasetMetadata Dataset metadata
    * @return true if the dataset exists in the workspace; otherwise false.
    */
  override def datasetExists(datasetName: String, datasetMetadata: DatasetMetadata): Boolean = {
    // The metadata is ignored. Existence is decided only by name, and each call runs a fresh
    // discovery.
    dataSource.discoverDatasetNames().contains(datasetName)
  }

  /**
    * Loads a dataset into a Spark RDD.
    * @param datasetName Dataset name
    * @param datasetMetadata Dataset metadata
    * @return a Spark RDD if successful, failure otherwise
    */
  override def loadDataset(datasetName: String, datasetMetadata: DatasetMetadata): Try[Any] = {
    log.debug(s"Loading dataset '$datasetName' from datasource ${dataSource.getClass.getSimpleName}")
    // fromDatasetMetadata runs inside the Try, so malformed formatProperties JSON also yields a
    // Failure here.
    Try(DataPipeUtil.toFeatureRDD(dataSource.load(fromDatasetMetadata(datasetName, datasetMetadata))))
  }

  /**
    * Internal utilities.
    */
  private def fromDatasetMetadata(datasetName: String, metadata: DatasetMetadata): DatasetDefinition = {
    // Translate metadata format properties back to datasource properties
    val formatProperties = translatePropertiesToDataSource(getFormatPropertiesAsMap(metadata))
    val fieldNames = metadata.fields.map { _.name }
    // Names and types are built from the same field sequence, so they stay index-aligned.
    val fieldTypes = encodeDatasetFieldTypes(metadata.fields.map { _.`type` })
    // The geometry type and spatial reference, left out of formatProperties by discovery, come
    // back from the metadata's geometry: the reference as its WKID, else as its WKT.
    val geometryProperties = metadata.geometryInfo.toSeq.flatMap { g =>
      Property.Geometry.Type.fromName(g.geometryType.name).map(Property.GeometryTypePropertyKey -> _.name) ++
        g.reference.map(sr => Property.SpatialReferencePropertyKey -> (if (sr.getID > 0) sr.getID.toString else sr.getText))
    }
    DatasetDefinition(datasetName, formatProperties ++ geometryProperties).fieldNames(fieldNames).fieldTypes(fieldTypes)
  }

  private def getFormatPropertiesAsMap(metadata: DatasetMetadata): Map[String, String] = {
    implicit val formats: Formats = DefaultFormats

    // Absent formatProperties gives an empty map. Every value is flattened to its string form,
    // e.g. {"header": true, "skip": 2} becomes header -> "true", skip -> "2".
    metadata.formatProperties.map { props =>
      // Convert all values to JSON string values
      val stringProps = parse(props).transformField { case (k, v) => (k, JString(v.values.toString))}
      stringProps.extract[Map[String, String]]
    }.getOrElse(Map.empty)
  }

  /** Translates format property keys. */
  private def translatePropertyKeys(properties: Map[String, String], translationKey: Map[String, String]): Map[String, String] = {
    // Keys without a translation pass through unchanged. If a hint and its translated key are both
    // supplied, they collide and only one value survives.
    properties.map { case (key, value) =>
      if (translationKey.contains(key)) {
        log.debug(s"Translating key ('$key' -> '${translationKey(key)}')")
        translationKey(key) -> value
      } else key -> value
    }
  }

  /**
    * Translate from dataset metadata to dataset definition.
    *
    * Format properties are generally prefixed with the format type name, except for builtin properties (such as delimiter)
    * that are blanket supported for all text based formats. This routine rewrites the property back to prefixed form
    * when the format declares it as a read property. Un-prefixed properties are passed to a datasource on the basis that
    * they are builtin or generic (like sending in 'delimiter' to a csv reader).
    */
  private def translatePropertiesToDataSource(fromManifest: Map[String, String]): Map[String, String] = {
    // Only file system sources use format-prefixed keys; other sources get the properties as they
    // are.
    if (dataSource.isInstanceOf[FileSystemDataSource]) {
      // Get the format name
      fromManifest.get("type") match {
        case Some(formatName) =>
          // Collect all the format's read properties
          val formatProperties: Set[String] = ExtensionManager.findFileFormatProvider(formatName)
            .map(_.readProperties.map(_.name)).getOrElse(Seq.empty[String]).toSet
          // Rewrite the properties from metadata back to datasource format for the given format
          fromManifest.map {
            case (key, value) =>
              // "type" names the format, e.g. type=csv with a declared read property "csv.header"
              // turns header -> "csv.header". Undeclared keys stay un-prefixed.
              key == "type" match {
                case true => FileFormatNamePropertyKey -> value
                case _ =>
                  val k = formatName +"."+ key
                  formatProperties.contains(k) match {
                    case true => k -> value
                    case _ => key -> value
                  }
              }
          }
        // Without a "type" entry there is no format to resolve prefixes against.
        case _ => fromManifest  // do nothing
      }
    } else {
      fromManifest  // do nothing
    }
  }

  /**
    * Translate from dataset definition to dataset metadata.
    *
    * Format properties that are prefixed are assumed to be datasource plugin format properties. These properties
    * are not understood by the manifest format and so need to be rewritten without the format prefix. For example, the
    * un-prefixed delimiter property is one of a few that is blanket supported for all text based datasources.
    *
    */
  private def toDatasetMetadata(datasetDefinition: DatasetDefinition): DatasetMetadata = {
    // Translate datasource format properties back to metadata property format
    val formatProperties: Map[String, Any] = translatePropertiesToMetadata(datasetDefinition.properties)
      .filter { property => property match {
        // These properties are carried by the fields and geometry of the metadata, so they are
        // left out of formatProperties.
        case (k, _) =>
          !Set(
            Property.FieldNamesPropertyKey,
            Property.FieldTypesPropertyKey,
            Property.GeometryTypePropertyKey,
            Property.SpatialReferencePropertyKey
          ).contains(k)
      }
    }
    // zip stops at the shorter sequence, so unmatched names or types are dropped.
    val fields: Seq[DatasetField] = parseDatasetFieldTypes(datasetDefinition.fieldTypes).zip(datasetDefinition.fieldNames).map { case (fieldType, fieldName) =>
      DatasetField(fieldName, fieldType)
    }
    val geometry: Option[DatasetGeometryInfo] = datasetDefinition.geometryType.map { gt =>
      // Geometry types other than these three raise a MatchError.
      val baseType = gt match {
        case Property.Geometry.Type.Point => Geometry.Type.Point
        case Property.Geometry.Type.Polyline => Geometry.Type.Polyline
        case Property.Geometry.Type.Polygon => Geometry.Type.Polygon
      }
      // The value is tried as JSON, then as a numeric WKID, then as a plain string. If all three
      // fail, the spatial reference is None and no error is raised.
      val spatialReference = datasetDefinition.spatialReference.flatMap { sref =>
        Try(SpatialReference.fromJson(sref)).orElse {
          Try(SpatialReference(sref.toInt))
        }.orElse {
          Try(SpatialReference(sref))
        }.toOption
      }
      DatasetGeometryInfo(baseType, spatialReference)
    }
    implicit val formats: Formats = DefaultFormats
    // Typed values are written with their JSON types; getFormatPropertiesAsMap turns them back
    // into strings on load.
    DatasetMetadata(fields, geometry, formatProperties = Some(Serialization.write(formatProperties)))
  }

  private def translatePropertiesToMetadata(fromDatasource: Map[String, String]): Map[String, Any] = {
    if (dataSource.isInstanceOf[FileSystemDataSource]) {
      // Get the format name
      fromDatasource.get(Property.FileFormatNamePropertyKey) match {
        case Some(formatName) =>
          // Collect all the format's read properties
          val formatProperties: Map[String, Property] = ExtensionManager.findFileFormatProvider(formatName)
            .map(_.readProperties.map(prop => prop.name -> prop).toMap).getOrElse(Map.empty[String, Property])
          // Rewrite the properties from datasource for the given format to metadata format
          fromDatasource.map { case (key, value) =>
            key match {
              case Property.FileFormatNamePropertyKey => "type" -> value
              case k if formatProperties.contains(k) =>
                // Best effort: convert the value to the property's data type, keeping the string if that fails
                val metadataKey = k.replaceFirst(s"^$formatName\\.", "")
                // The typed value is converted only for the manifest. When the value cannot be
                // converted, the original string is kept.
                val metadataValue = formatProperties(k).dataType match {
                  case DataType.Boolean => Try(value.toBoolean).getOrElse(value)
                  case DataType.Integer => Try(value.toLong).getOrElse(value)
                  case DataType.Double => Try(value.toDouble).getOrElse(value)
                  case _ => value
                }
                metadataKey -> metadataValue
              case _ => key -> value
            }
          }
        case _ => fromDatasource  // do nothing
      }
    } else {
      fromDatasource  // do nothing
    }
  }

  private def parseDatasetFieldTypes(fieldTypes: Seq[String]): Seq[DatasetFieldType] = {
    fieldTypes.map {
      case "string" => DatasetFieldType.String
      // "byte" and "short" both become Int16, and encoding writes "short", so a byte field comes
      // back as "short" after a round trip.
      case "byte" | "short" => DatasetFieldType.Int16
      case "int" | "integer" => DatasetFieldType.Int32
      case "long" => DatasetFieldType.Int64
      case "float" => DatasetFieldType.Float32
      case "double" => DatasetFieldType.Float64
      case "binary" => DatasetFieldType.Binary
      case "date" => DatasetFieldType.Date
      case s => throw new Exception("Invalid field type: " + s)
    }
  }

  private def encodeDatasetFieldTypes(fieldTypes: Seq[DatasetFieldType]): Seq[String] = {
    fieldTypes.map {
      case DatasetFieldType.String => "string"
      case DatasetFieldType.Int16 => "short"
      case DatasetFieldType.Int32 => "int"
      case DatasetFieldType.Int64 => "long"
      case DatasetFieldType.Float32 => "float"
      case DatasetFieldType.Float64 => "double"
      case DatasetFieldType.Binary => "binary"
      case DatasetFieldType.Date => "date"
      case s => throw new Exception("Invalid field type: " + s)
    }
  }

}

object ExtensionDataStore {

  case class Factory(provider: DataSourceProvider) extends ManifestDataStoreFactory {
    /**
     * A connection string that is not a JSON object of strings, or a provider that fails to load,
     * yields a Failure.
     */
    override def getDataStore(connectionString: String, loadContext: DataStoreLoadContext): Try[ManifestDataStore] = Try {
      implicit val formats: Formats = DefaultFormats
      val connectionProperties = org.json4s.native.JsonMethods.parse(connectionString).extract[Map[String,String]]
      new ExtensionDataStore(provider.load(loadContext.gaContext.sparkContext)(connectionProperties))
    }
  }

}
