/*
 * Builds the localized messages reported to clients: each public member pairs a fixed resource key
 * with a map of named arguments and hands both, with one shared resource bundle, to
 * LocalizableMessage through the private create helper. The bundle is loaded lazily when the first
 * message is built and is reused by every message after that. Every member is a def, so each call
 * returns a new message rather than a cached one. Arguments are stored as passed, except in the
 * few members that join sequences or lower-case type names first. Placeholder names in the maps
 * must match those in the bundle entries, and they do not always match the parameter names.
 */
package com.esri.arcgis.gae.gp

import java.util.{ResourceBundle, Locale}

import com.esri.arcgis.gae.l10n.LocalizableMessage
import com.esri.arcgis.st.geometry.GeometryType
import com.esri.arcgis.st.time.TimeType

/**
 * Keys usually repeat the member name, but some members look up a different key
 * (MISMATCHED_FIELD_MAPPING uses GENERIC_FIELD_MAPPING_MISMATCH, and the schema and append members
 * use DS_APPEND_ keys). To find a bundle entry, search for the string passed to create, not for
 * the member name.
 */
object ClientMessages {
  /**
   * This is evaluated once, on the first call that reaches create, using whatever
   * Locale.getDefault returns at that moment, and later changes to the default locale do not
   * reload it. If no bundle with this base name can be found, getBundle throws
   * MissingResourceException at that first access, so the error comes from whichever message is
   * built first. It is public, so other code may read the same bundle directly.
   */
  lazy val resources = ResourceBundle.getBundle("com.esri.arcgis.gae.messages", Locale.getDefault)

  /**
   * resourceArgs is a by-name parameter, so the Map expression at a call site is not evaluated on
   * entry to create. It is evaluated only where create uses it, as the resourceArgs argument to
   * LocalizableMessage. The named arguments make the constructor's parameter order irrelevant
   * here.
   */
  private def create(resourceKey: String, resourceArgs: => Map[String, Any]): LocalizableMessage = {
    new LocalizableMessage(
      resourceKey = resourceKey,
      resourceArgs = resourceArgs,
      resources = resources
    )
  }

  /**
   * Overload for messages with no placeholders. It passes Map.empty, so messages built this way
   * carry an empty map rather than null.
   */
  private def create(resourceKey: String): LocalizableMessage = create(resourceKey, Map.empty)

  def INVALID_SQL: LocalizableMessage = create("INVALID_SQL")

  /**
   * paramName goes in unchanged. An immutable Map accepts a null value, so a null name is not
   * rejected here and reaches LocalizableMessage as null.
   */
  def TIME_REQUIRED(paramName: String): LocalizableMessage = {
    create("TIME_REQUIRED", Map(
      "paramName" -> paramName
    ))
  }

  def GEOMETRY_REQUIRED(paramName: String): LocalizableMessage = {
    create("GEOMETRY_REQUIRED", Map(
      "paramName" -> paramName
    ))
  }

  /**
   * Argument-free members like this one give the bundle text no values, so the wording for such a
   * key cannot name the offending input.
   */
  def INVALID_DISTANCE_INTERVAL: LocalizableMessage = create("INVALID_DISTANCE_INTERVAL")

  /**
   * Same single "paramName" placeholder as TIME_REQUIRED and GEOMETRY_REQUIRED, under its own key.
   */
  def DATASET_NOT_PROJECTED(paramName: String): LocalizableMessage = {
    create("DATASET_NOT_PROJECTED", Map(
      "paramName" -> paramName
    ))
  }

  /**
   * Only the actual type is lower-cased, through its toString. The expected types are joined with
   * ",".
   */
  def INVALID_DATASET_GEOMETRY_TYPE(paramName: String, expected: Seq[GeometryType], actual: GeometryType): LocalizableMessage = {
    // Each expected element contributes its own toString, in order and with duplicates kept. Two
    // types printing as X and Y give "X,Y", and an empty Seq gives "". A null actual throws
    // NullPointerException at toString before create is reached.
    create("INVALID_DATASET_GEOMETRY_TYPE", Map(
      "paramName" -> paramName,
      "expectedType" -> expected.mkString(","),
      "actualType" -> actual.toString.toLowerCase
    ))
  }

  /**
   * Both parameters are Strings, so swapping them at a call site compiles and silently swaps the
   * two names in the rendered text.
   */
  def FIELD_REQUIRED_IF(requiredField: String, setField: String): LocalizableMessage = {
    create("FIELD_REQUIRED_IF", Map(
      "requiredField" -> requiredField,
      "setField" -> setField
    ))
  }

  def INVALID_TIME_INTERVAL_FRACTION: LocalizableMessage = create("INVALID_TIME_INTERVAL_FRACTION")

  def RELATIONSHIP_REQUIRED_FOR_JOIN: LocalizableMessage = create("RELATIONSHIP_REQUIRED_FOR_JOIN")

  /**
   * The placeholder is "requiredField", the same name FIELD_REQUIRED_IF uses for its first
   * argument.
   */
  def FIELD_REQUIRED(requiredField: String): LocalizableMessage = {
    create("FIELD_REQUIRED", Map(
      "requiredField" -> requiredField
    ))
  }

  def FIELDS_NOT_IN_DATASET(fields: Seq[String]): LocalizableMessage = {
    // The names are joined with a bare comma and no space, so Seq("x", "y") becomes "x,y". The
    // append members further down use ", " instead. An empty Seq yields "".
    create("FIELDS_NOT_IN_DATASET", Map(
      "fields" -> fields.mkString(",")
    ))
  }

  def EMPTY_OUTPUT: LocalizableMessage = create("EMPTY_OUTPUT")

  def EITHER_FIELD_REQUIRED(field1: String, field2: String): LocalizableMessage = {
    // Parameters field1 and field2 fill the placeholders "firstField" and "secondField", so the
    // bundle entry must use those names.
    create("EITHER_FIELD_REQUIRED", Map(
      "firstField" -> field1,
      "secondField" -> field2
    ))
  }

  def EITHER_FIELD_ONCE(field1: String, field2: String): LocalizableMessage = {
    // Same placeholder names as EITHER_FIELD_REQUIRED, under a separate key.
    create("EITHER_FIELD_ONCE", Map(
      "firstField" -> field1,
      "secondField" -> field2
    ))
  }

  def INVALID_DATASET_TIME_TYPE(paramName: String, expected: Seq[TimeType], actual: TimeType): LocalizableMessage = {
    // Unlike the geometry variant, the whole joined string is lower-cased, so expected types "A,B"
    // come out as "a,b" and match the lower-cased actual type. toLowerCase with no argument
    // follows the JVM default locale.
    create("INVALID_DATASET_TIME_TYPE", Map(
      "paramName" -> paramName,
      "expectedType" -> expected.mkString(",").toLowerCase,
      "actualType" -> actual.toString.toLowerCase
    ))
  }

  def FEATURE_RELATIONSHIP_INVALID(operator: String, target: String, join: String): LocalizableMessage = {
    // Parameter and placeholder names differ: operator fills "relationshipType", target fills
    // "targetType" and join fills "joinType".
    create("FEATURE_RELATIONSHIP_INVALID", Map(
      "relationshipType" -> operator,
      "targetType" -> target,
      "joinType" -> join
    ))
  }

  def GENERIC_INVALID_RELATIONSHIP: LocalizableMessage = create("GENERIC_INVALID_RELATIONSHIP")

  /**
   * The buffer members that follow take no arguments, so their messages carry no distance or field
   * values.
   */
  def SR_REQUIRED_GEODESIC: LocalizableMessage = create("SR_REQUIRED_GEODESIC")

  def BUFFER_OUT_OF_BOUNDS: LocalizableMessage = create("BUFFER_OUT_OF_BOUNDS")

  def NEGATIVE_BUFFER_DISTANCE_NOT_POLYGON: LocalizableMessage = create("NEGATIVE_BUFFER_DISTANCE_NOT_POLYGON")

  def ZERO_BUFFER_DISTANCE: LocalizableMessage = create("ZERO_BUFFER_DISTANCE")

  def NEGATIVE_OR_SMALL_BUFFER_DISTANCE: LocalizableMessage = create("NEGATIVE_OR_SMALL_BUFFER_DISTANCE")

  def ZERO_BUFFER_DISTANCE_FIELD: LocalizableMessage = create("ZERO_BUFFER_DISTANCE_FIELD")

  def EMPTY_BUFFER_DISTANCE_FIELD: LocalizableMessage = create("EMPTY_BUFFER_DISTANCE_FIELD")

  def INVALID_BUFFER_DISTANCE_FIELD: LocalizableMessage = create("INVALID_BUFFER_DISTANCE_FIELD")

  def NONLINEAR_BUFFER_DISTANCE_FIELD: LocalizableMessage = create("NONLINEAR_BUFFER_DISTANCE_FIELD")

  def BUFFER_CANNOT_CONVERT: LocalizableMessage = create("BUFFER_CANNOT_CONVERT")

  def BUFFER_FORCED_GEODESIC: LocalizableMessage = create("BUFFER_FORCED_GEODESIC")

  def BUFFER_EXPRESSION_INVALID: LocalizableMessage = create("BUFFER_EXPRESSION_INVALID")

  def INVALID_FIELD_TYPE: LocalizableMessage = create("INVALID_FIELD_TYPE")

  /**
   * A generic counterpart to the more specific parameter messages, carrying only the parameter
   * name.
   */
  def INVALID_PARAMETER(paramName: String): LocalizableMessage = {
    create("INVALID_PARAMETER", Map(
      "paramName" -> paramName
    ))
  }

  def OUTPUT_NAME_INVALID(outputName: String): LocalizableMessage = {
    create("OUTPUT_NAME_INVALID", Map(
      "outputName" -> outputName
    ))
  }

  /**
   * totalTasks stays a Long inside the Map[String, Any] and is not formatted to text here.
   */
  def GP_JOB_DIST_INIT(totalTasks: Long): LocalizableMessage = {
    create("GP_JOB_DIST_INIT", Map(
      "totalTasks" -> totalTasks
    ))
  }

  def GP_JOB_DIST_PROGRESS_TASKS(completedTasks: Long, totalTasks: Long): LocalizableMessage = {
    // The two counts are stored separately, and no relation between them, such as completedTasks
    // not exceeding totalTasks, is checked here.
    create("GP_JOB_DIST_PROGRESS_TASKS", Map(
      "completedTasks" -> completedTasks,
      "totalTasks" -> totalTasks
    ))
  }

  def UNHANDLED_TOOL_FAILURE(toolName: String, jobId: String): LocalizableMessage = {
    // The placeholder is spelled "jobID" with a capital D, which differs from the parameter name
    // jobId.
    create("UNHANDLED_TOOL_FAILURE", Map(
      "toolName" -> toolName,
      "jobID" -> jobId
    ))
  }

  def JOB_CANCELLED: LocalizableMessage = create("JOB_CANCELLED")

  def DOMAIN_VALUE_NOT_IN_LIST(paramName: String, paramValue: String, expectedRange: String): LocalizableMessage = {
    // expectedRange is a single string the caller has already formatted. Unlike the Seq-taking
    // members, nothing is joined here.
    create("DOMAIN_VALUE_NOT_IN_LIST", Map(
      "paramName" -> paramName,
      "paramValue" -> paramValue,
      "expectedRange" -> expectedRange
    ))
  }

  /**
   * This member and the next two share the "paramName" placeholder, each under its own key.
   */
  def PROCESS_SREF_PROJECTING(paramName: String): LocalizableMessage = {
    create("PROCESS_SREF_PROJECTING", Map(
      "paramName" -> paramName
    ))
  }

  def PROCESS_SREF_MISSING_SOURCE_SREF(paramName: String): LocalizableMessage = {
    create("PROCESS_SREF_MISSING_SOURCE_SREF", Map(
      "paramName" -> paramName
    ))
  }

  def OUTPUT_EXTENT_FILTERING(paramName: String): LocalizableMessage = {
    create("OUTPUT_EXTENT_FILTERING", Map(
      "paramName" -> paramName
    ))
  }

  def INVALID_STATISTIC_DATATYPE(fieldName: String, statistic: String): LocalizableMessage = {
    // Both values are plain strings, so the statistic name appears exactly as the caller spells
    // it.
    create("INVALID_STATISTIC_DATATYPE", Map(
      "fieldName" -> fieldName,
      "statistic" -> statistic
    ))
  }

  def TIMESTEPS_ALL_INVALID: LocalizableMessage = create("TIMESTEPS_ALL_INVALID")

  def TIMESTEPS_INVALID(numErrors: Int, numDisplay: Int): LocalizableMessage = {
    // Both counts are Ints stored as given. Nothing checks that numDisplay is at most numErrors.
    create("TIMESTEPS_INVALID", Map(
      "numErrors" -> numErrors,
      "numDisplay" -> numDisplay
    ))
  }

  def TIMESTEP_TOO_FEW_RECORDS(startTime: String, endTime: String, minFeatures: Int): LocalizableMessage = {
    // startTime and endTime arrive as preformatted strings. minFeatures stays an Int.
    create("TIMESTEP_TOO_FEW_RECORDS", Map(
      "startTime" -> startTime,
      "endTime" -> endTime,
      "minFeatures" -> minFeatures
    ))
  }

  def HS_NEIGHBORHOOD_LESSTHAN_BINSIZE: LocalizableMessage = create("HS_NEIGHBORHOOD_LESSTHAN_BINSIZE")

  /**
   * Same start and end placeholders as TIMESTEP_TOO_FEW_RECORDS, without a feature count.
   */
  def HS_TIMESTEP_ZERO_VAR(startTime: String, endTime: String): LocalizableMessage = {
    create("HS_TIMESTEP_ZERO_VAR", Map(
      "startTime" -> startTime,
      "endTime" -> endTime
    ))
  }

  def HS_NOTIME_ZERO_VAR: LocalizableMessage = create("HS_NOTIME_ZERO_VAR")

  def ERROR_SETTING_RESULT: LocalizableMessage = create("ERROR_SETTING_RESULT")

  def OUTPUT_NAME_EXISTS(outputName: String): LocalizableMessage = {
    create("OUTPUT_NAME_EXISTS", Map(
      "outputName" -> outputName
    ))
  }

  def TOO_FEW_RECORDS(minFeatures: Int): LocalizableMessage = {
    // The same "minFeatures" placeholder as TIMESTEP_TOO_FEW_RECORDS, without the time range.
    create("TOO_FEW_RECORDS", Map(
      "minFeatures" -> minFeatures
    ))
  }

  def STC_TOO_FEW_TIME_SLICES: LocalizableMessage = create("STC_TOO_FEW_TIME_SLICES")

  def STC_TOOL_REQUIRES_PROJECTED: LocalizableMessage = create("STC_TOOL_REQUIRES_PROJECTED")

  def STC_TOO_MANY_BINS: LocalizableMessage = create("STC_TOO_MANY_BINS")

  def STC_NEGATIVE_DURATION: LocalizableMessage = create("STC_NEGATIVE_DURATION")

  /**
   * variableName fills the placeholder "variableName" unchanged.
   */
  def STC_ALL_FALSE_MASK(variableName: String): LocalizableMessage = {
    create("STC_ALL_FALSE_MASK", Map(
      "variableName" -> variableName
    ))
  }

  def STC_INVALID_VALUE(value: String): LocalizableMessage = {
    create("STC_INVALID_VALUE", Map(
      "value" -> value
    ))
  }

  def STC_STEP_CALC_FEATURE_METRICS: LocalizableMessage = create("STC_STEP_CALC_FEATURE_METRICS")

  def STC_STEP_AGGREGATING_FEATURES: LocalizableMessage = create("STC_STEP_AGGREGATING_FEATURES")

  def STC_STEP_WRITING_NETCDF: LocalizableMessage = create("STC_STEP_WRITING_NETCDF")

  def GM_DATASTORE_CONNECTION_FAILED: LocalizableMessage = create("GM_DATASTORE_CONNECTION_FAILED")

  def GM_FILESHARE_PATH_INVALID: LocalizableMessage = create("GM_FILESHARE_PATH_INVALID")

  def DATASET_POSSIBLE_ISSUES(paramName: String): LocalizableMessage = {
    create("DATASET_POSSIBLE_ISSUES", Map(
      "paramName" -> paramName
    ))
  }

  def DATASET_TIME_MISSING: LocalizableMessage = create("DATASET_TIME_MISSING")

  /**
   * timeType is a String here, not a TimeType, and it is not lower-cased, unlike
   * INVALID_DATASET_TIME_TYPE.
   */
  def DATASET_TIME_TYPE_MISMATCH(timeType: String): LocalizableMessage = {
    create("DATASET_TIME_TYPE_MISMATCH", Map(
      "timeType" -> timeType
    ))
  }

  def DATASET_GEOMETRY_MISSING: LocalizableMessage = create("DATASET_GEOMETRY_MISSING")

  /**
   * geometryType is taken as a String and passed through with its case unchanged.
   */
  def DATASET_GEOMETRY_TYPE_MISMATCH(geometryType: String): LocalizableMessage = {
    create("DATASET_GEOMETRY_TYPE_MISMATCH", Map(
      "geometryType" -> geometryType
    ))
  }

  def DISPLAY_SUMMARY_REPORT_TITLE: LocalizableMessage = create("DISPLAY_SUMMARY_REPORT_TITLE")

  def ATTRIBUTE_OF_INTEREST_SUMMARY: LocalizableMessage = create("ATTRIBUTE_OF_INTEREST_SUMMARY")

  def ATTR_INTEREST_SUMMARY_TABLE_HEADER: LocalizableMessage = create("ATTR_INTEREST_SUMMARY_TABLE_HEADER")

  def ATTR_INTEREST_SUMMARY_TABLE_CONTENT(attribute: String, min: Double, max: Double, sd: Double, mean: Double,
                                          input: Double): LocalizableMessage = {
    // All six Doubles are stored unrounded, and NaN or infinite values pass through as they are.
    // Any rounding for the table row happens after this map is built.
    create("ATTR_INTEREST_SUMMARY_TABLE_CONTENT", Map(
      "attribute" -> attribute,
      "min" -> min,
      "max" -> max,
      "sd" -> sd,
      "mean" -> mean,
      "input" -> input
    ))
  }

  def AT_LEAST_ONE_REFERENCE: LocalizableMessage = create("AT_LEAST_ONE_REFERENCE")

  def AT_LEAST_TWO_CANDIDATES: LocalizableMessage = create("AT_LEAST_TWO_CANDIDATES")

  def FIELD_EXPRESSION_REQUIRED: LocalizableMessage = create("FIELD_EXPRESSION_REQUIRED")

  /**
   * This member and LACK_SUFFICIENT_VARIATION both fill a single "attribute" placeholder.
   */
  def ATTRIBUTE_EXIST_BOTH_SCHEMAS(attribute: String): LocalizableMessage = {
    create("ATTRIBUTE_EXIST_BOTH_SCHEMAS", Map(
      "attribute" -> attribute
    ))
  }

  def LACK_SUFFICIENT_VARIATION(attribute: String): LocalizableMessage = {
    create("LACK_SUFFICIENT_VARIATION", Map(
      "attribute" -> attribute
    ))
  }

  def CANDIDATE_NOT_ALSO_REFERENCE: LocalizableMessage = create("CANDIDATE_NOT_ALSO_REFERENCE")

  def TWO_SELECTED_ATTRIBUTES_FOR_COSINE: LocalizableMessage = create("TWO_SELECTED_ATTRIBUTES_FOR_COSINE")

  def NUM_RESULTS_EMPTY: LocalizableMessage = create("NUM_RESULTS_EMPTY")

  def DUPLICATE_SELECTED_ATTRIBUTES: LocalizableMessage = create("DUPLICATE_SELECTED_ATTRIBUTES")

  def SELECTED_FIELD_TYPE: LocalizableMessage = create("SELECTED_FIELD_TYPE")

  def NUM_RESULTS_THRESHOLD_WARNING: LocalizableMessage = create("NUM_RESULTS_THRESHOLD_WARNING")

  def INPUT_NUM_RESULTS_GREATER_THAN_RESULTS: LocalizableMessage = create("INPUT_NUM_RESULTS_GREATER_THAN_RESULTS")

  def MULTIPLE_INPUT_FEATURES_AVG: LocalizableMessage = create("MULTIPLE_INPUT_FEATURES_AVG")

  /**
   * unit and geomType are plain strings and are not lower-cased here.
   */
  def INVALID_SHAPE_UNIT(unit: String, geomType: String): LocalizableMessage = {
    create("INVALID_SHAPE_UNIT", Map(
      "unit" -> unit,
      "geomType" -> geomType
    ))
  }

  def JOB_PENDING_TIMEOUT: LocalizableMessage = create("JOB_PENDING_TIMEOUT")

  def OUT_OF_RESOURCES: LocalizableMessage = create("OUT_OF_RESOURCES")

  /**
   * The EXPR_ members below all carry "fieldName", and some add the function, object or reference
   * involved.
   */
  def EXPR_UNSUPPORTED_RESULT_DATATYPE(fieldName: String): LocalizableMessage = {
    create("EXPR_UNSUPPORTED_RESULT_DATATYPE", Map(
      "fieldName" -> fieldName
    ))
  }

  def EXPR_INVALID_FUNCTION_ARGS(fieldName: String, functionName: String): LocalizableMessage = {
    create("EXPR_INVALID_FUNCTION_ARGS", Map(
      "fieldName" -> fieldName,
      "functionName" -> functionName
    ))
  }

  def EXPR_INVALID_ASSIGNMENT(fieldName: String): LocalizableMessage = {
    create("EXPR_INVALID_ASSIGNMENT", Map(
      "fieldName" -> fieldName
    ))
  }

  def EXPR_NOT_A_FUNCTION(fieldName: String, obj: String): LocalizableMessage = {
    // The parameter obj fills the placeholder "object".
    create("EXPR_NOT_A_FUNCTION", Map(
      "fieldName" -> fieldName,
      "object" -> obj
    ))
  }

  def EXPR_UNDEFINED_REFERENCE(fieldName: String, reference: String): LocalizableMessage = {
    create("EXPR_UNDEFINED_REFERENCE", Map(
      "fieldName" -> fieldName,
      "reference" -> reference
    ))
  }

  def EXPR_UNDEFINED_REFERENCE_SUGGEST(fieldName: String, reference: String, suggestion: String): LocalizableMessage = {
    // Same placeholders as EXPR_UNDEFINED_REFERENCE plus "suggestion", under a separate key. The
    // caller picks which variant applies.
    create("EXPR_UNDEFINED_REFERENCE_SUGGEST", Map(
      "fieldName" -> fieldName,
      "reference" -> reference,
      "suggestion" -> suggestion
    ))
  }

  def EXPR_INVALID(fieldName: String): LocalizableMessage = {
    create("EXPR_INVALID", Map(
      "fieldName" -> fieldName
    ))
  }

  def COMPUTE_INIT_FAILED: LocalizableMessage = create("COMPUTE_INIT_FAILED")

  def NETCDF_FAILED_PORTAL_UPLOAD: LocalizableMessage = create("NETCDF_FAILED_PORTAL_UPLOAD")

  def PROJECT_FOR_BIN_ANALYSIS: LocalizableMessage = create("PROJECT_FOR_BIN_ANALYSIS")

  def SR_REQUIRED(paramName: String): LocalizableMessage = {
    create("SR_REQUIRED", Map(
      "paramName" -> paramName
    ))
  }

  def GENERIC_CERTIFICATE_ERROR: LocalizableMessage = create("GENERIC_CERTIFICATE_ERROR")

  def CALC_FIELD_FIELD_TYPE_REQUIRED: LocalizableMessage = create("CALC_FIELD_FIELD_TYPE_REQUIRED")

  def CALC_FIELD_TASK_ERRORS: LocalizableMessage = create("CALC_FIELD_TASK_ERRORS")

  def TIME_REQUIRED_TRACK_AWARE: LocalizableMessage = create("TIME_REQUIRED_TRACK_AWARE")

  /**
   * errorCount stays a Long. The count is not checked against zero here.
   */
  def FEATURE_WRITE_ERRORS(errorCount: Long): LocalizableMessage = {
    create("FEATURE_WRITE_ERRORS", Map(
      "errorCount" -> errorCount
    ))
  }

  def WRITE_COMPLETE_0: LocalizableMessage = create("WRITE_COMPLETE_0")

  /**
   * The WRITE_COMPLETE_ members use separate keys. Each numbered one carries at most one value,
   * and the caller chooses which ones to emit.
   */
  def WRITE_COMPLETE_1_COUNT(resultCount: Long): LocalizableMessage = {
    create("WRITE_COMPLETE_1_COUNT", Map(
      "resultCount" -> resultCount
    ))
  }

  def WRITE_COMPLETE_2_SPACE(extent: String): LocalizableMessage = {
    // extent arrives as text the caller has already formatted.
    create("WRITE_COMPLETE_2_SPACE", Map("extent" -> extent))
  }

  def WRITE_COMPLETE_3_TIME(extent: String): LocalizableMessage = {
    // This uses the same "extent" placeholder name as the spatial variant, but its own key, so the
    // two bundle texts can differ.
    create("WRITE_COMPLETE_3_TIME", Map("extent" -> extent))
  }

  def NULL_OR_EMPTY_PROCESS_EXTENT: LocalizableMessage = create("NULL_OR_EMPTY_PROCESS_EXTENT")

  def PROCESS_EXTENT_OUT_OF_BOUNDS: LocalizableMessage = create("PROCESS_EXTENT_OUT_OF_BOUNDS")

  def HINT_DATASET_NOT_FOUND(datasetName: String): LocalizableMessage = {
    // datasetName fills the placeholder "datasetName" unchanged.
    create("HINT_DATASET_NOT_FOUND", Map(
      "datasetName" -> datasetName
    ))
  }

  def MISSING_DEPENDENCY(className: String): LocalizableMessage = {
    create("MISSING_DEPENDENCY", Map(
      "className" -> className
    ))
  }

  def CLIPPED_TO_SPATIAL_REFERENCE: LocalizableMessage = create("CLIPPED_TO_SPATIAL_REFERENCE")

  /**
   * attempt stays an Int. Nothing here checks whether numbering starts at 0 or 1.
   */
  def GP_JOB_STAGE_RETRY(attempt: Int): LocalizableMessage = {
    create("GP_JOB_STAGE_RETRY", Map(
      "attempt" -> attempt
    ))
  }

  def FILE_DATASET_READ_ERROR: LocalizableMessage = create("FILE_DATASET_READ_ERROR")

  def SPLIT_DISTANCE_NOT_POSITIVE: LocalizableMessage = create("SPLIT_DISTANCE_NOT_POSITIVE")

  def SEARCH_DISTANCE_NOT_POSITIVE(paramName: String): LocalizableMessage = {
    create("SEARCH_DISTANCE_NOT_POSITIVE", Map(
      "paramName" -> paramName
    ))
  }

  def MISSING_TEMPORAL_NEAR_DISTANCE: LocalizableMessage = create("MISSING_TEMPORAL_NEAR_DISTANCE")

  def TOO_FEW_MIN_POINTS(paramName: String): LocalizableMessage = {
    create("TOO_FEW_MIN_POINTS", Map(
      "paramName" -> paramName
    ))
  }

  def NUMBER_OF_CLUSTERS(numClusters: Int): LocalizableMessage = {
    // This member and NOISE_FEATURES are the only cluster-count members, and they use different
    // integer types: Int for clusters and Long for noise.
    create("NUMBER_OF_CLUSTERS", Map("numClusters" -> numClusters))
  }

  def NOISE_FEATURES(numNoise: Long): LocalizableMessage = {
    create("NOISE_FEATURES", Map("numNoise" -> numNoise))
  }

  def NOISE_ONLY: LocalizableMessage = create("NOISE_ONLY")

  def ANALYZE_GEOCODE_INPUT_DEFAULT_FAILURE: LocalizableMessage = create("ANALYZE_GEOCODE_INPUT_DEFAULT_FAILURE")

  def BATCH_GEOCODE_DEFAULT_FAILURE: LocalizableMessage = create("BATCH_GEOCODE_DEFAULT_FAILURE")

  def INVALID_LOCATOR(locator_url: String): LocalizableMessage = {
    // The placeholder keeps the snake-case name "locator_url", matching the parameter rather than
    // the camelCase used elsewhere.
    create("INVALID_LOCATOR", Map(
      "locator_url" -> locator_url
    ))
  }

  def DUPLICATE_FIELDS(field: String): LocalizableMessage = {
    create("DUPLICATE_FIELDS", Map(
      "field" -> field
    ))
  }

  def FIELDS_NOT_EXIST: LocalizableMessage = create("FIELDS_NOT_EXIST")

  def NO_MATCHES_RETURNED: LocalizableMessage = create("NO_MATCHES_RETURNED")

  def ADDRESS_LOCATOR_CONNECTION_ERROR: LocalizableMessage = create("ADDRESS_LOCATOR_CONNECTION_ERROR")

  def LOCATOR_FIELD_NOT_SUPPORTED: LocalizableMessage = create("LOCATOR_FIELD_NOT_SUPPORTED")

  def CORRUPTED_RECORDS: LocalizableMessage = create("CORRUPTED_RECORDS")

  def BLOCKED_WORLD_GEOCODE_SERVICE: LocalizableMessage = create("BLOCKED_WORLD_GEOCODE_SERVICE")

  def SOURCE_COUNTRY_NOT_SUPPORTED(country: String): LocalizableMessage = {
    create("SOURCE_COUNTRY_NOT_SUPPORTED", Map("country" -> country))
  }

  def PARTIAL_FIELD_MAPPING(fields: String): LocalizableMessage = {
    // Unlike FIELDS_NOT_IN_DATASET, this takes fields as one string the caller has already joined,
    // so the separator is the caller's choice.
    create("PARTIAL_FIELD_MAPPING", Map("fields" -> fields))
  }

  def TIME_STEP_EQUALS_ZERO: LocalizableMessage = create("TIME_STEP_EQUALS_ZERO")

  def BIN_SIZE_LTE_ZERO: LocalizableMessage = create("BIN_SIZE_LTE_ZERO")

  def OVERLAY_RELATIONSHIP_INVALID(inputGeometryType: String, overlayType: String, overlayGeometryType: String): LocalizableMessage = {
    // All three values are strings passed in the same order as the parameters.
    create("OVERLAY_RELATIONSHIP_INVALID", Map(
      "inputGeometryType" -> inputGeometryType,
      "overlayType" -> overlayType,
      "overlayGeometryType" -> overlayGeometryType
    ))
  }

  def LAYER_LOAD_ERROR_BYREF(url: String): LocalizableMessage = {
    // The by-reference variant carries the url, while the by-value variant below has no arguments.
    create("LAYER_LOAD_ERROR_BYREF", Map("url" -> url))
  }

  def LAYER_LOAD_ERROR_BYVAL: LocalizableMessage = create("LAYER_LOAD_ERROR_BYVAL")

  def MVG_VARIABLE_PROP_INVALID(property: String, variable: String): LocalizableMessage = {
    // Two strings fill "property" and "variable". Swapping them at a call site compiles unnoticed.
    create("MVG_VARIABLE_PROP_INVALID", Map("property" -> property, "variable" -> variable))
  }

  def SW_INVALID_GROUPBY_TYPE: LocalizableMessage = create("SW_INVALID_GROUPBY_TYPE")

  def FIELDS_MAPPED_MORE_THAN_ONCE(inputLayerField: String, count: Int): LocalizableMessage = {
    // count is an Int stored as given, next to the field name it describes.
    create("FIELDS_MAPPED_MORE_THAN_ONCE", Map("inputLayerField" -> inputLayerField, "count" -> count))
  }

  def FIELD_MAPPING_MISMATCHED_TYPE(appendLayerField: String, inputLayerField: String, expectedType: String, actualType: String): LocalizableMessage = {
    // Four String arguments fill four placeholders of the same names, so argument order at call
    // sites decides which field and type lands where.
    create("FIELD_MAPPING_MISMATCHED_TYPE", Map("appendLayerField" -> appendLayerField, "inputLayerField" -> inputLayerField, "expectedType" -> expectedType, "actualType" -> actualType))
  }

  def FIELD_MAPPING_VALUE_DOES_NOT_EXIST(fieldName: String): LocalizableMessage = {
    create("FIELD_MAPPING_VALUE_DOES_NOT_EXIST", Map("fieldName" -> fieldName))
  }

  def FIELD_MAPPING_INVALID_ARCADE_EXPRESSION(fieldName: String): LocalizableMessage = {
    create("FIELD_MAPPING_INVALID_ARCADE_EXPRESSION", Map("fieldName" -> fieldName))
  }

  def INVALID_FIELD_MAPPING_TYPE(invalidMappingType: String): LocalizableMessage = {
    create("INVALID_FIELD_MAPPING_TYPE", Map("invalidMappingType" -> invalidMappingType))
  }

  def FIELD_MAPPING_INPUT_LAYER_FIELD_DOES_NOT_EXIST(inputLayerField: String): LocalizableMessage = {
    create("FIELD_MAPPING_INPUT_LAYER_FIELD_DOES_NOT_EXIST", Map("inputLayerField" -> inputLayerField))
  }

  /**
   * The key is GENERIC_FIELD_MAPPING_MISMATCH, not the member name.
   */
  def MISMATCHED_FIELD_MAPPING: LocalizableMessage = create("GENERIC_FIELD_MAPPING_MISMATCH")

  def APPEND_DEFAULT: LocalizableMessage = create("APPEND_DEFAULT")

  /**
   * The parameter inputLayerUrl fills the placeholder "inputLayer".
   */
  def INVALID_INPUTLAYER(inputLayerUrl: String): LocalizableMessage = create("INVALID_INPUTLAYER", Map("inputLayer" -> inputLayerUrl))

  /**
   * The key is DS_APPEND_GENERIC_MISMATCHED_FIELDS, shared in prefix with the other DS_APPEND_
   * members below.
   */
  def SCHEMA_MISMATCHED_FIELDS: LocalizableMessage = create("DS_APPEND_GENERIC_MISMATCHED_FIELDS")

  /**
   * Built inline without braces, but it produces a message the same way as the other members.
   */
  def SCHEMA_MISMATCHED_FIELD_TYPE(inputFieldName: String, expectedType: String, actualType: String): LocalizableMessage = create("DS_APPEND_FIELDS_MISMATCHED_TYPE", Map(
    "inputFieldName" -> inputFieldName,
    "expectedType" -> expectedType,
    "actualType" -> actualType
  ))

  /**
   * The nullability values go under the placeholders "expectedType" and "actualType", so this
   * bundle entry reuses the type placeholder names.
   */
  def SCHEMA_MISMATCHED_NULLABILITY(inputFieldName: String, expectedNullability: String, actualNullability: String): LocalizableMessage = create("DS_APPEND_FIELDS_MISMATCHED_NULLABILITY", Map(
    "inputFieldName" -> inputFieldName,
    "expectedType" -> expectedNullability,
    "actualType" -> actualNullability
  ))

  def NO_MATCHING_FIELDS: LocalizableMessage = create("DS_APPEND_NO_MATCHING_FIELDS")

  /**
   * Both strings are lower-cased with the default locale, so "Point" and "POINT" render the same.
   */
  def APPEND_GEOMETRY_MISMATCH(expectedGeometryType: String, actualGeometryType: String): LocalizableMessage = {
    create("DS_APPEND_EXTRA_MISMATCHED_MISSING_GEOMETRY", Map(
      "expectedType" -> expectedGeometryType.toLowerCase,
      "actualType" -> actualGeometryType.toLowerCase)
    )
  }

  def APPEND_TIME_MISMATCH(expectedTimeType: String, actualTimeType: String): LocalizableMessage = {
    // Same lower-casing and placeholder names as APPEND_GEOMETRY_MISMATCH, but with a
    // time-specific key.
    create("DS_APPEND_EXTRA_MISMATCHED_MISSING_TIME", Map(
      "expectedType" -> expectedTimeType.toLowerCase,
      "actualType" -> actualTimeType.toLowerCase)
    )
  }

  def APPEND_MISSING_FIELDS(missingFields: Seq[String]): LocalizableMessage = {
    // The names are joined with comma and space, so Seq("a", "b") becomes "a, b", unlike the bare
    // comma in FIELDS_NOT_IN_DATASET. An empty Seq gives "".
    create("DS_APPEND_MISSING_FIELDS", Map(
      "missingFields" -> missingFields.mkString(", ")
    ))
  }

  def APPEND_EXTRA_FIELDS(extraFields: Seq[String]): LocalizableMessage = {
    // The extra field names fill the placeholder "mismatchedFields", not "extraFields".
    create("DS_APPEND_EXTRA_FIELDS", Map(
      "mismatchedFields" -> extraFields.mkString(", ")
    ))
  }

  def APPEND_FIELDS_NOT_APPENDED(fieldNames: Seq[String]): LocalizableMessage = {
    // The key is DS_APPEND_DROPPED_FIELDS, and the names are joined with ", " as in the other
    // append members.
    create("DS_APPEND_DROPPED_FIELDS", Map(
      "fieldNames" -> fieldNames.mkString(", ")
    ))
  }

}
