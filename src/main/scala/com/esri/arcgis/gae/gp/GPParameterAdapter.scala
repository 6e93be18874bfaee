/*
 * Translates between the parameters of a GA function and the flat list of GP tool parameters. The
 * companion expands each function parameter, plus an appended context environment parameter, into
 * one or more GP parameters. It also builds a name-to-index map by walking the same list in the
 * same order, so the two must stay in step. At run time the reader unpacks the GP values at a
 * parameter's indexes and hands them to that parameter's converter. Feature results are then
 * checked, projected to the context's process spatial reference and wrapped for issue tracking,
 * while the writer passes output values to the converter together with the unpacked GP values at
 * the mapped indexes.
 */
package com.esri.arcgis.gae.gp

import com.esri.arcgis.gae.UserMessages
import com.esri.arcgis.gae.ags.WebGISContext
import com.esri.arcgis.gae.ags.datastore.managed.ManagedDataStore
import com.esri.arcgis.gae.gp.fn._
import com.esri.arcgis.gae.gp.adapt.param.{GPInputValueConverter, GPOutputValueConverter, GPValueConverter}
import com.esri.arcgis.gae.gp.result.GPResultManager
import com.esri.arcgis.gae.l10n.LocalizableException
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.geoprocessing.{GPMultiValue, GPMultiValueType, IGPParameter, GPParameter, GPUtilities, IGPUtilities2}
import com.esri.arcgis.geoprocessing.{esriGPParameterDirection, esriGPParameterType}

import scala.util.control.NonFatal
import scala.util.Try

/**
 * Maintains the mapping between GA function params and GP params, and creates the reader/writer used
 * to configure the function during invocation.
 * @param function GA function bound to the enclosing GP tool
 * @param paramMap Map of GA param name to index positions in the GP params array
 * @param params GP params
 * @param context Context env param
 */
class GPParameterAdapter(function: GAFunction,
                         paramMap: Map[String, Seq[Int]],
                         val params: Seq[IGPParameter],
                         val context: ContextParam,
                         val resultManager: GPResultManager) {

  /**
   * Lazily created on the first read or write, then shared by every reader and writer from this
   * adapter.
   */
  private lazy val gpUtilities: IGPUtilities2 = new GPUtilities

  def createReader(adapterContext: GPAdapterContext): GAFunctionParamReader = {
    new GAFunctionParamReader {
      def readParam[T](inputParam: InputParam[T]): Option[T] = {
        val paramName = inputParam.description.name
        // A missing name means the map and the function definition disagree, so this is an
        // internal error rather than a client one.
        val gpIndexes = paramMap.getOrElse(paramName, throw InternalMessages.GP_INTERNAL_ERROR(
          s"Parameter not found: $paramName").asException)
        val gaParam = function.parameters.find(_.description.name == paramName).getOrElse(
          throw InternalMessages.GP_INTERNAL_ERROR(s"Parameter not found: $paramName").asException)

        // Each index selects the GP parameter at that position, e.g. indexes 1 until 4 select
        // params(1), params(2) and params(3).
        val gpParams = gpIndexes map params
        val gpValues = gpParams map gpUtilities.unpackGPValue
        // An optional parameter left blank, or one mapped to no indexes (forall on empty is true),
        // yields None without calling the converter; this also keeps gpParams.head below from
        // running on an empty list.
        if (gpValues.forall(_.isEmpty)) {
          None
        } else {
          try {
            // The cast assumes an input parameter's converter can read; if it cannot, the
            // ClassCastException falls to the NonFatal case and is reported as an invalid
            // parameter.
            gaParam.converter.asInstanceOf[GPValueConverter[T] with GPInputValueConverter[T]]
              .read(adapterContext, gpValues) match {
              case Some(features: FeatureRDD) =>
                // If geometry is present srs must also be present
                if (features.featureSchema.geometry.isDefined &&
                  features.featureSchema.sref.isEmpty)
                  throw ClientMessages.SR_REQUIRED(gaParam.name).asException
                val trackedFeatures = OperatorTrackFeatureIssues(paramName,
                  applyAllProcessEnvironmentParams(features, inputParam.name, adapterContext),
                  adapterContext.messages, adapterContext.cleanup)
                Option(trackedFeatures.asInstanceOf[T])
              case s => s
            }
          } catch {
            // Exceptions that already carry a client message code are rethrown as is, so their
            // specific message is not replaced by the generic invalid-parameter one.
            case e: LocalizableException if ClientMessageCodes.hasCode(e) =>
              throw e
            case e @ InvalidGPValue(invalidValue, _) =>
              // Finds the rejected value among the unpacked values so the error names the GP
              // parameter that held it rather than the first one.
              val paramIndex = gpValues.indexOf(invalidValue)
              throw ClientMessages.INVALID_PARAMETER(gpParams(paramIndex).getName).asException(e.getCause)
            case NonFatal(e) =>
              throw ClientMessages.INVALID_PARAMETER(gpParams.head.getName).asException(e)
          }
        }
      }
    }
  }

  def createWriter(adapterContext: GPAdapterContext): GAFunctionParamWriter = {
    new GAFunctionParamWriter {
      def writeParam[T](outputParam: OutputParam[T], value: T) = {
        val paramName = outputParam.description.name
        val gaParam = function.parameters.find(_.description.name == paramName).getOrElse(
          throw InternalMessages.GP_INTERNAL_ERROR(s"Parameter not found: $paramName").asException)
        val gpIndexes = paramMap.getOrElse(paramName, throw InternalMessages.GP_INTERNAL_ERROR(
          s"Parameter not found: $paramName").asException)
        // Unlike the reader, no emptiness check is made; the converter always receives the GP
        // values at every mapped index.
        val gpValues = gpIndexes map params map gpUtilities.unpackGPValue
        gaParam.converter.asInstanceOf[GPValueConverter[T] with GPOutputValueConverter[T]]
          .write(adapterContext, gpValues, value)
      }
    }
  }

  /**
   * Projection is the only process environment setting applied so far.
   */
  private def applyAllProcessEnvironmentParams(features: FeatureRDD, paramName: String, adapterContext: GPAdapterContext) = {
    projectToProcessSpatialReference(features, paramName, adapterContext)
  }

  private def projectToProcessSpatialReference(features: FeatureRDD, paramName: String, adapterContext: GPAdapterContext) = {
    (features.featureSchema.sref, context.processSR) match {
      case (Some(fromSR), Some(toSR)) =>
        if (fromSR != toSR) {
          adapterContext.messages.info(ClientMessages.PROCESS_SREF_PROJECTING(paramName))
          features.project(toSR)
        } else {
          features
        }

      case (None, Some(toSR)) =>
        if (features.featureSchema.geometry.isDefined) {
          adapterContext.messages.warn(ClientMessages.PROCESS_SREF_MISSING_SOURCE_SREF(paramName))
        }
        features

      case _ =>
        features
    }
  }
}

/**
 * Companion to GPParameterAdapter. Builds the array of GP parameters using GA function definition.
 */
object GPParameterAdapter {
  val ContextParamName = "context"

  /**
   * Creates parameter adapter
   * @param function GA function bound to the enclosing GP tool
   * @param webgisContext WebGIS context object
   * @param messages User messages sink
   * @param cleanup Cleanup manager
   * @param params GP params
   * @return Newly created parameter adapter
   */
  def apply(function: GAFunction,
            webgisContext: WebGISContext,
            messages: UserMessages,
            cleanup: CleanupManager,
            params: Seq[GPParameter]): GPParameterAdapter = {

    val paramMap = buildParameterMap(function)
    val contextParam = getContextParam(params)
    // With no data store named in the context, results default to the spatiotemporal managed data
    // store.
    val defaultDataStoreType = contextParam.dataStore.getOrElse(ManagedDataStore.Type.Spatiotemporal)
    val resultManager = new GPResultManager(webgisContext, cleanup, messages, defaultDataStoreType)
    new GPParameterAdapter(function, paramMap.toMap, params, contextParam, resultManager)
  }

  private def getContextParam(params: Seq[IGPParameter]) = {
    // A missing context parameter, an empty value or empty text gives a default ContextParam; text
    // that fails to parse as JSON is reported as an invalid context parameter.
    params find(p => p.getName == ContextParamName) map(_.getValue) match {
      case Some(gpValue) if !gpValue.isEmpty && !gpValue.getAsText.isEmpty =>
        Try(ContextParam.fromJson(gpValue.getAsText)).getOrElse(
          throw ClientMessages.INVALID_PARAMETER(ContextParamName).asException
        )
      case _ =>
        new ContextParam()
    }
  }

  /**
   * Populates array of parameters using GA function definition.
   * @param function GA function
   * @return Array of parameters
   */
  def buildParameterInfo(function: GAFunction): Seq[GPParameter] = {
    getAllParameters(function) flatMap {
      param =>
        // buildParameterMap calls createGPTypes separately, so both calls must yield the same
        // number of types in the same order or the indexes will point at the wrong GP parameters.
        val gpTypes = param.createGPTypes()

        // Set default value if applicable
        param match {
          case ip: InputParam[_] =>
            ip.defaultValue foreach { value =>
              // Defaults are written into the GP type values with a null adapter context, and only
              // by converters that can write; others silently keep no default.
              if (param.converter.canWrite) {
                param.converter.asInstanceOf[GPValueConverter[Any] with GPOutputValueConverter[Any]].
                  write(null, gpTypes.map(_.gpValue), value)
              }
            }
          case _ =>
        }

        // Map to GP parameters
        val mappedGPParameters = gpTypes map {
          gpType =>
            val gpParam = new GPParameter
            gpParam.setName(mkParamName(param.description.name, gpType.nameSuffix))
            gpParam.setDisplayName(mkParamDisplayName(param.description.displayName, gpType.nameSuffix))
            // Direction and parameter type follow the GA param kind, unless the GP type overrides them
            param match {
              case ip: InputParam[_] =>
                gpParam.setDirection(esriGPParameterDirection.esriGPParameterDirectionInput)
                gpParam.setParameterType(if (ip.isRequired) {
                  esriGPParameterType.esriGPParameterTypeRequired
                } else {
                  esriGPParameterType.esriGPParameterTypeOptional
                })
              // An output parameter may surface as a GP input when its GP type says so; it is
              // required only if overrideIsRequired is explicitly true.
              case op: OutputParam[_] if gpType.overrideIsInput.getOrElse(false) =>
                gpParam.setDirection(esriGPParameterDirection.esriGPParameterDirectionInput)
                gpParam.setParameterType(if (gpType.overrideIsRequired.getOrElse(false)) {
                  esriGPParameterType.esriGPParameterTypeRequired
                } else {
                  esriGPParameterType.esriGPParameterTypeOptional
                })
              case _: OutputParam[_] =>
                gpParam.setDirection(esriGPParameterDirection.esriGPParameterDirectionOutput)
                gpParam.setParameterType(esriGPParameterType.esriGPParameterTypeDerived)
            }
            // If category is defined it applies to all params mapped from a GA function param
            param.description.category foreach gpParam.setCategory

            // Multivalue types must be set in param
            if (gpType.multiValue) {
              val mvType = new GPMultiValueType
              mvType.setMemberDataTypeByRef(gpType.gpDataType)
              val mvValue = new GPMultiValue
              mvValue.setMemberDataTypeByRef(gpType.gpDataType)
              gpParam.setValueByRef(mvValue)
              gpParam.setDataTypeByRef(mvType)
            } else {
              gpParam.setValueByRef(gpType.gpValue)
              gpParam.setDataTypeByRef(gpType.gpDataType)
            }
            gpType.gpDomain foreach gpParam.setDomainByRef
            gpParam
        }

        mappedGPParameters
    }
  }

  /**
   * Builds a {{{ Map[ <ga func param name>, <gp params index> ] }}}
   * @param function GA function
   * @return Map of GA to GP params
   */
  def buildParameterMap(function: GAFunction) = {
    val paramMap = collection.mutable.Map.empty[String, Seq[Int]]
    var index = 0
    getAllParameters(function) foreach {
      param =>
        val gpTypes = param.createGPTypes()
        // Example: a first parameter with one GP type gets 0 until 1, a second with three gets 1
        // until 4, and the next starts at 4; the context parameter comes last. A repeated name
        // keeps only its last range.
        val items = index until index + gpTypes.size
        paramMap(param.description.name) = items
        index = index + gpTypes.size
    }
    paramMap
  }

  /**
   * A single optional string parameter, placed in the Environment category; getAllParameters
   * appends it after the function's own parameters.
   */
  private def environmentParameters: Seq[InputParam[String]] = {
    Seq(
      InputParam[String](ContextParamName, "Context", required = false)
    ) map(_.withCategory("Environment"))
  }

  private def getAllParameters(function: GAFunction): Seq[Param[_]] = {
    function.parameters ++ environmentParameters
  }

  /**
   * Examples: ("extent", Seq("xmin","ymax")) gives "extentXminYmax"; a null base with Seq("a","b")
   * gives "aB"; an empty suffix returns the base unchanged.
   */
  private def mkParamName(baseName: String, nameSuffix: Seq[String]) = nameSuffix match {
    case t if t.isEmpty      => baseName
    case _ if baseName==null => (nameSuffix.take(1) ++ nameSuffix.drop(1).map(_.capitalize)).mkString
    case _                   => baseName + nameSuffix.map(_.capitalize).mkString
  }

  /**
   * Same rules as mkParamName but joined with spaces, e.g. ("Extent", Seq("min","max")) gives
   * "Extent Min Max".
   */
  private def mkParamDisplayName(baseName: String, nameSuffix: Seq[String]) = nameSuffix match {
    case t if t.isEmpty      => baseName
    case _ if baseName==null => (nameSuffix.take(1) ++ nameSuffix.drop(1).map(_.capitalize)).mkString(" ")
    case _                   => baseName + " " + nameSuffix.map(_.capitalize).mkString(" ")
  }
}
