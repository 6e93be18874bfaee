/*
 * Implements the "Append Data" analysis function, which appends the features of one layer onto an
 * existing hosted layer. `execute` first checks that the target layer is backed by a managed data
 * store. It then optionally parses a JSON field mapping and checks it in a fixed order: duplicate
 * targets, case adjustment, validation, then default name matching. The resulting per-field
 * `FieldMapper`s rewrite each append feature into the target layer's attribute layout before the
 * write. Every validation problem is reported as a client warning before one failing exception,
 * and data-store schema errors raised by the append are translated into client messages.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.ags.FeatureRDDOutOps
import com.esri.arcgis.gae.ags.datastore.managed.{ManagedDataStore, WriteUtils}
import com.esri.arcgis.gae.ags.datastore.managed.WriteUtils.{TypeMismatch, MismatchReason}
import com.esri.arcgis.gae.ags.datastore.{DataStoreAppendSchemaExtraMissingGeometryType, DataStoreAppendSchemaExtraMissingTimeType, DataStoreAppendSchemaMismatchedFields, DataStoreAppendSchemaMismatchedGeometryType, DataStoreAppendSchemaMismatchedTimeType, DataStoreAppendSchemaNoMatchingFields}
import com.esri.arcgis.gae.gp.ClientMessages
import com.esri.arcgis.gae.l10n.LocalizableLogger
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.gae.ags.{Messages => AGSMessages}
import com.esri.arcgis.st._
import com.esri.arcgis.st.arcade.{Arcade, FeatureArgument}
import org.json4s.native.JsonMethods
import org.json4s.{DefaultFormats, jvalue2extractable, string2JsonInput}

import scala.util.{Failure, Success}

object FnAppendData extends GAFunction {

  /**
   * Needed by `extract` when turning the parsed field-mapping JSON into `FieldMappingDefinition`
   * values.
   */
  private implicit val formats = DefaultFormats

  private val log = LocalizableLogger.forClass[FnAppendData.type]

  val name = "AppendData"

  val displayName = "Append Data"

  val description = "Append tabular, point, line, or polygon data to an existing layer"

  val category = "Data Management"

  /**
   * Must resolve to a URL, because `execute` both checks that URL's data store and appends to it.
   */
  val pInputFeatures = InputParam[FeatureRDDWithURL](
    "inputLayer", "Input Features", required = true)
  val pAppendFeatures = InputParam[FeatureRDD](
    "appendLayer", "Append Features", required = true)
  /**
   * Optional JSON array of objects with keys `inputLayerField`, `mappingType` and `mappingValue`;
   * a missing or blank value means a plain append without mapping.
   */
  val pFieldMapping = InputParam[String](
    "fieldMapping", "Field Mapping")

  override val parameters = Seq(pInputFeatures, pAppendFeatures, pFieldMapping)

  /**
   * Flow: resolve the target URL, verify it is a managed data store, build the (possibly remapped)
   * append features, then write them and translate known schema errors.
   */
  override def execute(implicit ctx: GAFunctionContext, args: GAFunctionArgs): Unit = {
    implicit val webgis = ctx.webgisContext

    val richInputLayer = args.required(pInputFeatures)
    val inputLayerUrl = richInputLayer.getUrl().getOrElse {
      throw AGSMessages.AGS_INTERNAL_ERROR(s"Invalid value for parameter Input Features - Details : Invalid itemID or URL").asException()
    }
    // Verify that the input layer is backed by a managed data store
    try {
      val datasource = webgis.hostingServer.services.getDatasourceInfo(inputLayerUrl)
      ManagedDataStore(datasource.databasePath, webgis.hostingServer) match {
        case Success(_) =>

        case Failure(e) => throw e
      }
    } catch {
      case e: Throwable =>
        throw ClientMessages.INVALID_INPUTLAYER(inputLayerUrl).asException(e)
    }

    val inputFeatures = richInputLayer.getFeatureRDD()
    val appendFeatures = {
      val appendFeaturesTmp: FeatureRDD = args.required(pAppendFeatures)
      //Field Mapping Check Start
      val inputSchema = inputFeatures.featureSchema
      val appendSchema = appendFeaturesTmp.featureSchema
      args(pFieldMapping) match {
        case Some(fieldMappingString:String) if fieldMappingString.trim.nonEmpty =>

          // Any parse or extraction failure, such as a missing key or a non-array value, surfaces
          // as INVALID_PARAMETER naming this parameter.
          val fieldMapping = try {
            args(pFieldMapping).map { json =>
              val ast = JsonMethods.parse(json)
              ast.extract[Seq[FieldMappingDefinition]]
            }
          } catch {
            case e: Throwable =>
              throw ClientMessages.INVALID_PARAMETER(pFieldMapping.name).asException(e)
          }

          fieldMapping match {
            case Some(mapping) if mapping.nonEmpty =>

              // This runs before the case adjustment below, so "Name" and "NAME" are counted as
              // different targets here.
              val overMappedFields = checkForOverMappedFields(mapping)
              /*
               * Check if any fields are mapped more than Once
               */
              log.debug("Checking field mapping for fields mapped more than once")
              if (overMappedFields.nonEmpty) {
                overMappedFields.foreach { overMappedField =>
                  ctx.warn(ClientMessages.FIELDS_MAPPED_MORE_THAN_ONCE(overMappedField.fieldName, overMappedField
                    .count))
                }
                // All duplicates are warned about first, so the user sees every offending field
                // before the single failure.
                throw ClientMessages.MISMATCHED_FIELD_MAPPING.asException()
              }
              log.debug("Fixing case insensitivity for field names in field mapping")
              // Rewrites field names to the exact spelling in each schema; the first
              // case-insensitive match wins, and an unmatched name is kept so that validation
              // reports it. The mapping type itself is not rewritten, so validation still needs
              // the exact spelling "AppendField" or "Expression".
              val mappingCasingAdjusted = mapping.map { fieldMapDefinition =>
                //Handle Case Insensitivity for input field name
                val mapInputLayerField = fieldMapDefinition.inputLayerField
                val mapInputLayerFieldAdjusted = inputSchema.attributeNames.find(_.equalsIgnoreCase(mapInputLayerField))
                  .getOrElse(mapInputLayerField)
                // Handle Case Insensitivity for AppendField value
                val mappingType = fieldMapDefinition.mappingType
                val mappingValue = fieldMapDefinition.mappingValue
                val defaultAppendMappingTypeName = "AppendField"
                val newMappingValue = if (mappingType.equalsIgnoreCase(defaultAppendMappingTypeName)) {
                  appendSchema.attributeNames.find(_.equalsIgnoreCase(mappingValue)).getOrElse(mappingValue)
                } else mappingValue
                FieldMappingDefinition(mapInputLayerFieldAdjusted, mappingType, newMappingValue)
              }
              log.debug("Validating field mapping")
              val (mismappedFields, fieldMappingTypes) = validateFieldMapping(mappingCasingAdjusted, inputSchema, appendSchema)

              // As with duplicates, every problem is warned first and then one
              // MISMATCHED_FIELD_MAPPING is thrown.
              if (mismappedFields.nonEmpty) {
                mismappedFields.foreach {
                  case MappingTypeMismatch(inputLayerField, mappingValue, expectedType, actualType) => ctx.warn(ClientMessages.FIELD_MAPPING_MISMATCHED_TYPE(mappingValue, inputLayerField, WriteUtils.convertDataTypeString(expectedType), WriteUtils.convertDataTypeString(actualType)))
                  case MappingValuesDNE(mappingValue) => ctx.warn(ClientMessages.FIELD_MAPPING_VALUE_DOES_NOT_EXIST(mappingValue))
                  case MappingValueArcadeExpressionNotValid(inputLayerField, arcadeExpressionErrorMessage) => ctx.warn(ClientMessages.FIELD_MAPPING_INVALID_ARCADE_EXPRESSION(inputLayerField))
                  case InvalidMappingType(mappingType) => ctx.warn(ClientMessages.INVALID_FIELD_MAPPING_TYPE(mappingType))
                  case InputLayerFieldDNE(inputLayerField) => ctx.warn(ClientMessages.FIELD_MAPPING_INPUT_LAYER_FIELD_DOES_NOT_EXIST(inputLayerField))
                }
                throw ClientMessages.MISMATCHED_FIELD_MAPPING.asException()
              }
              log.debug("Add default Mapping to field mapping")
              // Explicit mappings are kept; this only fills in input fields left unmapped whose
              // names match append fields.
              val updatedFieldMappingTypes = addDefaultMapping(fieldMappingTypes, inputSchema, appendSchema, ctx)
              log.debug("filtering out any unmapped fields")
              filterOutUnmappedFields(updatedFieldMappingTypes, inputSchema)
              //Apply Field Mapping to Append Features
              log.debug("Applying field mapping")
              // Keeps every input attribute in input order, together with the append layer's
              // geometry and time. Mapped values therefore land at input-layer attribute
              // positions, and fields without a mapper stay null.
              val newSchema = new FeatureSchema(inputSchema.attributes, appendSchema.geometry, appendSchema.time)
              mapFields(appendFeaturesTmp, updatedFieldMappingTypes, newSchema)

            case _ =>
              ctx.warn(ClientMessages.APPEND_DEFAULT)
              appendFeaturesTmp
          }
        case _ =>
          ctx.warn(ClientMessages.APPEND_DEFAULT)
          appendFeaturesTmp
      }
      //End Field Mapping
    }
    // Only the six listed schema exceptions are translated; any other exception propagates
    // unchanged.
    try {
      appendFeatures.appendToLayer(inputLayerUrl)
    } catch {
      case e: DataStoreAppendSchemaNoMatchingFields => throw ClientMessages.NO_MATCHING_FIELDS.asException()
      case e: DataStoreAppendSchemaMismatchedFields => throw ClientMessages.SCHEMA_MISMATCHED_FIELDS.asException()
      // The "ExtraMissing" variants carry type names as strings, while the "Mismatched" variants
      // carry values that are stringified.
      case e: DataStoreAppendSchemaExtraMissingGeometryType => throw ClientMessages.APPEND_GEOMETRY_MISMATCH(e.expectedGeometryType, e.actualGeometryType).asException()
      case e: DataStoreAppendSchemaMismatchedGeometryType => throw ClientMessages.APPEND_GEOMETRY_MISMATCH(e.expected.toString, e.actual.toString).asException()
      case e: DataStoreAppendSchemaExtraMissingTimeType => throw ClientMessages.APPEND_TIME_MISMATCH(e.expectedTimeType, e.actualTimeType).asException()
      case e: DataStoreAppendSchemaMismatchedTimeType => throw ClientMessages.APPEND_TIME_MISMATCH(e.expected.toString, e.actual.toString).asException()
    }
  }

  case class OverMappedField(fieldName: String, count: Int)

  /**
   * Groups definitions by exact target name and keeps groups larger than one. For example, targets
   * [A, A, B] give OverMappedField(A, 2).
   */
  private[gp] def checkForOverMappedFields(mapping:Seq[FieldMappingDefinition]): Seq[OverMappedField] = {
    val overMappedFields = scala.collection.mutable.ArrayBuffer[OverMappedField]()
    val inputLayerFieldMappingsCount = mapping.groupBy(_.inputLayerField).mapValues(_.size)
    inputLayerFieldMappingsCount.foreach { case (fieldName, count) =>
      if (count > 1) {
        overMappedFields += OverMappedField(fieldName, count)
      }
    }
    overMappedFields
  }

  /**
   * Returns every problem found plus a map from input field name to its mapper; callers treat the
   * map as usable only when the problem list is empty.
   */
  private[gp] def validateFieldMapping(mapping:Seq[FieldMappingDefinition], inputSchema:FeatureSchema, appendSchema:FeatureSchema): (Seq[MismappedReason], Map[String, FieldMapper])  = {
    val defaultAppendFieldMappingTypeName = "AppendField"
    val defaultExpressionFieldMappingTypeName = "Expression"
    val misMappedFields = scala.collection.mutable.ArrayBuffer[MismappedReason]()
    var fieldMappingTypes = Map[String, FieldMapper]()
    /**
     * Validates the following for each {{{FieldMappingDefinition}}}
     * - The Input Layer Field exists
     * - The mapping type is valid
     * - The mapping value exists
     * - The mapping value and input layer field datatypes match
     * - If the field mapping is using an Arcade Expression that the expression is valid.
     */
    mapping.foreach { fieldMap =>
      val inputFieldName = fieldMap.inputLayerField
      val mappingType = fieldMap.mappingType
      val mappingValue = fieldMap.mappingValue
      // A missing input field is reported alone; its mapping type and value are not checked.
      if (inputSchema.hasAttribute(inputFieldName)) {
        val inputFieldNameIndex = inputSchema.attributeIndex(inputFieldName)
        mappingType match {
          case `defaultAppendFieldMappingTypeName` =>
            if (appendSchema.hasAttribute(mappingValue)) {
              val appendFieldNameIndex = appendSchema.attributeIndex(mappingValue)
              val inputAttribute = inputSchema.attributes(inputFieldNameIndex)
              val appendAttribute = appendSchema.attributes(appendFieldNameIndex)
              val inputAttributeDataType = inputAttribute.dataType
              val appendAttributeDataType = appendAttribute.dataType
              // The data types must be strictly equal, not just compatible, so an explicit
              // AppendField is stricter than the default name matching done later.
              if (inputAttributeDataType != appendAttributeDataType) {
                misMappedFields += MappingTypeMismatch(inputFieldName, mappingValue, inputAttributeDataType.toString, appendAttributeDataType.toString)
              }
              else{
                fieldMappingTypes += (inputFieldName -> AppendField(appendFieldNameIndex))
              }
            }
            else {
              misMappedFields += MappingValuesDNE(mappingValue)
            }

          case `defaultExpressionFieldMappingTypeName` =>
            try {
              // Building an `Expression` compiles the Arcade text at once, so a syntax or type
              // error throws here and is recorded, not raised at feature time.
              fieldMappingTypes += (inputFieldName -> Expression(appendSchema, mappingValue, inputSchema.attributes(inputFieldNameIndex).dataType))
            }
            catch {
              // The error text is enriched by resolving `$feature` against the append schema, so
              // it can refer to append-layer fields.
              case e: Throwable => misMappedFields += MappingValueArcadeExpressionNotValid(inputFieldName, FunctionUtil.improveArcadeExpressionError(inputFieldName, e, Map("$feature" -> appendSchema)).toString)
            }

          case _ => misMappedFields += InvalidMappingType(mappingType)
        }
      }
      else {
        misMappedFields += InputLayerFieldDNE(inputFieldName)
      }
    }
    (misMappedFields, fieldMappingTypes)
  }
  /**
   * Only input attributes without an explicit mapper are considered. Each one is matched by name,
   * ignoring case, against every append attribute; compatible matches become `AppendField` mappers
   * and incompatible ones become warnings only.
   */
  private[gp] def addDefaultMapping(mapping:Map[String, FieldMapper], inputSchema:FeatureSchema, appendSchema:FeatureSchema, ctx: GAFunctionContext):Map[String, FieldMapper] = {
    var mismatchedFields = Map[String, Seq[MismatchReason]]()
    var fieldMappingTypes = mapping

    inputSchema.attributes.foreach { inputAttribute =>
      val inputAttributeName = inputAttribute.name
      //If there already exists a mapping for the inputField then go to next Map Value
      if (!fieldMappingTypes.contains(inputAttributeName)) {
        /*
         * If the input layer field name and append layer field name match (ignoring case) then add
         * the mapping to the field mapping.
         * If the datatypes do not match then inform the user.
         */
        appendSchema.attributes.foreach { appendAttribute =>
          // This index comes from the append schema, so it matches the attribute layout of raw
          // append features read by `AppendField.getValue`.
          val appendAttributeIndex = appendSchema.attributeIndex(appendAttribute.name)
          if (inputAttributeName.equalsIgnoreCase(appendAttribute.name)) {
            val mismatchResults = WriteUtils.isMismatchedField(inputAttribute, appendAttribute)
            // Compatibility is judged by `WriteUtils.isMismatchedField`, not by the strict
            // equality used in `validateFieldMapping`.
            if (mismatchResults.isMismatch) {
              // Keyed by the append-side name, so one warning group is produced per conflicting
              // append field.
              mismatchedFields = mismatchedFields + (appendAttribute.name -> mismatchResults.reason)
            }
            else {
              // If several append attributes match ignoring case, each compatible one overwrites
              // the last, so the later one in append order wins.
              fieldMappingTypes += (inputAttributeName -> AppendField(appendAttributeIndex))
            }
          }
        }
      }
    }
    if (mismatchedFields.nonEmpty) {
      mismatchedFields.foreach { case (fieldName, reasons) =>
        reasons.foreach {
          case TypeMismatch(expectedType, actualType) => ctx.warn(ClientMessages.SCHEMA_MISMATCHED_FIELD_TYPE(fieldName, WriteUtils.convertDataTypeString(expectedType), WriteUtils.convertDataTypeString(actualType)))
        }
      }
    }
    fieldMappingTypes
  }
  /**
   * Returns a copy of the input schema that keeps, in their original order, only the attributes
   * that have a mapper.
   */
  private[gp] def filterOutUnmappedFields(mapping:Map[String, FieldMapper], inputSchema:FeatureSchema):FeatureSchema= {
    val inputAttributesSchemaAdjusted = inputSchema.attributes.filter { attr =>
      mapping.exists { case (fieldName, _) =>
        fieldName == attr.name
      }
    }
    inputSchema.copy(inputAttributesSchemaAdjusted)
  }
  /**
   * Each feature gets a new attribute array sized to `schema`; every mapper writes into the slot
   * of its input field name, and slots without a mapper stay null.
   */
  private[gp] def mapFields(appendFeatures:FeatureRDD, mapping:Map[String, FieldMapper], schema:FeatureSchema): FeatureRDD = {
    val mappedFeatures = appendFeatures.map { feature =>
      val newAttributes = new Array[Any](schema.attributes.size)
      mapping.foreach { case (fieldMapInputLayerName, fieldMapType) =>
        // Resolved by name in the target schema, while the mapper reads from the append feature's
        // own layout.
        val index = schema.attributeIndex(fieldMapInputLayerName)
        newAttributes(index) = fieldMapType.getValue(feature)
      }
      feature.copyFeature(newAttributes)
    }
    // The result carries the target schema, so later writes see input-layer attribute order.
    FeatureRDD(mappedFeatures, schema)
  }

  //FIELD MAPPING MODELS
  case class FieldMappingDefinition(inputLayerField:String, mappingType:String, mappingValue:String) {
    def isAppendField():Boolean = mappingType == "AppendField"
    def isExpression():Boolean = mappingType == "Expression"
    def getMapper(inputSchema:FeatureSchema, inputFieldName:String):Unit = {
      mappingType match {
        case "AppendField" =>
        case "Expression" =>
        case _ =>
      }
    }
  }

  /**
   * Each case maps to one specific client warning in `execute`.
   */
  sealed trait MismappedReason
  case class InputLayerFieldDNE(inputLayerField:String) extends MismappedReason
  case class InvalidMappingType(mappingType:String) extends MismappedReason
  case class MappingTypeMismatch(inputLayerField:String, mappingValue:String, expectedType:String,actualType: String ) extends MismappedReason
  case class MappingValuesDNE(mappingValue:String) extends MismappedReason
  case class MappingValueArcadeExpressionNotValid(inputLayerField:String, arcadeExpressionErrorMessage:String) extends MismappedReason

  /**
   * Produces the value of one target attribute from a feature still in the append layer's layout.
   */
  sealed trait FieldMapper {
    def getValue(feature:Feature):Any
  }
  /**
   * Copies the attribute at a fixed append-schema index; the index is valid only for features with
   * that schema.
   */
  case class AppendField(appendLayerFieldIndex:Int) extends FieldMapper {
    override def getValue(feature: Feature): Any = {
      feature(appendLayerFieldIndex)
    }
  }
  /**
   * The Arcade function is built once per mapper, with the feature argument bound to the append
   * schema. Its single result is converted to the target field's data type.
   */
  case class Expression(featureSchema:FeatureSchema, expression:String, outputDataType:AttributeDataType) extends FieldMapper {
    private val fn = Arcade.function(expression)
      .argument(FeatureArgument.DefaultFeatureArgumentName, new FeatureArgument(featureSchema))
      .build[Any](outputDataType, singleValue = true)
    override def getValue(feature: Feature): Any =  fn(feature)
  }
}
