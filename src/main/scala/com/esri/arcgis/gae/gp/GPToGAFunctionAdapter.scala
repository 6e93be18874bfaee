/*
 * Adapts a GAFunction to the geoprocessing IGPFunction2 interface so the GP framework can list,
 * describe and run it. The metadata getters return the function's name, category and description
 * or fixed defaults. execute drives a run: it reads the service environment and builds a WebGIS
 * context from the request token. It then picks a context provider by factory name, converts the
 * GP parameters, obtains the compute context and calls executeFunction inside the job
 * environment's scope. A shared cleanup manager runs its success or failure path depending on
 * whether the run reached its end, and any throwable goes to ErrorHandler with the job id.
 */
package com.esri.arcgis.gae.gp

import com.esri.arcgis.discovery.admin.SiteManager
import com.esri.arcgis.gae.ags.{Credentials, WebGISContext}
import com.esri.arcgis.gae.gp.fn.GAFunction
import com.esri.arcgis.gae.gp.util.{AoArrayOps, DebugUtil, ErrorHandler, SeqAoConvertOps, gpEnvironmentOps}
import com.esri.arcgis.gae.l10n.LocalizableLogger
import com.esri.arcgis.geoprocessing.{GPFunctionName, IGPEnvironmentManager, IGPFunction2, IGPFunctionFactory, IGPParameter}
import com.esri.arcgis.geodatabase.IGPMessages
import com.esri.arcgis.st.util.HasScope
import com.esri.arcgis.system.{Array => EsriArray, IArray, IName, ITrackCancel, IUID}

import scala.util.control.NonFatal

class GPToGAFunctionAdapter(factory: IGPFunctionFactory, function: GAFunction) extends IGPFunction2 {
  private val log = LocalizableLogger.forClass(function.getClass)

  override def getName(): String = function.name

  override def getDisplayName(): String = function.name

  override def getFullName(): IName = {
    val gpName = new GPFunctionName
    gpName.setFactoryByRef(factory)
    gpName.setCategory(function.category)
    gpName.setDescription(function.description)
    gpName.setDisplayName(function.name)
    gpName.setName(function.name)
    gpName.setMinimumProduct(100)
    gpName
  }

  override def isLicensed(): Boolean = true

  override def getMetadataFile(): String = null

  override def getRenderer(param: IGPParameter): AnyRef = null

  override def getHelpContext(): Int = 0

  override def getDialogCLSID(): IUID = null

  override def validate(params: IArray, updateValues: Boolean, envManager: IGPEnvironmentManager): IGPMessages = null

  override def getHelpFile(): String = null

  override def updateParameters(params: IArray, envManager: IGPEnvironmentManager): Unit = {}

  override def updateMessages(params: IArray, envManager: IGPEnvironmentManager, messages: IGPMessages): Unit = {}

  /**
   * Lazy, so the parameter list is built from the function once, on first request, and the same
   * array is returned afterwards.
   */
  override lazy val getParameterInfo: IArray = {
    GPParameterAdapter.buildParameterInfo(function).toAoArray(new EsriArray)
  }

  override def execute(
      gpParameters: IArray,
      gpTrackCancel: ITrackCancel,
      gpEnvironment: IGPEnvironmentManager,
      gpMessages: IGPMessages): Unit = {
    val messages = new GPMessageAdapter(gpMessages)
    val cleanup = new GenericCleanupManager
    // Stays "N/A" when a failure happens before the service environment is read, so the error
    // report still has a job id to show.
    var jobId = "N/A"
    // Set only as the final step inside the scope, so any exception before that leaves it false
    // and selects failure cleanup in the finally block.
    var success = false
    try {
      HasScope.withScope(cleanup, messages) {
        AGSLogAppender.initializeGeoAnalyticsAgsLogger()
        val serviceEnvironment = GPServiceEnvironment.getCurrent
        jobId = serviceEnvironment.jobId
        val isDebug = DebugUtil.isDebugMode(serviceEnvironment)
        if (isDebug) {
          DebugUtil.redirectLogToClient(messages, cleanup)
        }
        log.debug("Current Service Environment: " + serviceEnvironment)
        debugCurrentMachine()
        val webgis = initializeWebGISContext(serviceEnvironment)
        // The management factory runs without a Spark service
        val gaContextProvider = factory.getName match {
          case "GeoAnalyticsManagement" =>
            new ManagementContextProvider(cleanup)
          // Every factory name other than "GeoAnalyticsManagement" gets a Spark-backed provider.
          case _ =>
            SparkServiceContextProvider(serviceEnvironment, messages, cleanup)
        }
        val parameters = GPParameterAdapter(function, webgis, messages, cleanup, gpParameters.asSeq)
        val jobEnvironment = new JobEnvironment(
          parameters.context.processSR,
          parameters.context.outSR,
          parameters.context.control.getOrElse(Map.empty),
          parameters.context.extent,
          parameters.context.defaultAggregationStyles
        )
        val adapterContext = GPAdapterContext(
          function,
          serviceEnvironment,
          webgis,
          messages,
          cleanup,
          gaContextProvider,
          parameters,
          gpEnvironment.scratchFolder,
          isDebug
        )
        // Any non-fatal failure while obtaining the compute context is rethrown as
        // COMPUTE_INIT_FAILED with the original as cause; fatal errors reach the outer catch
        // unchanged.
        val gaContext = try {
          gaContextProvider.getContext
        } catch {
          case NonFatal(e) =>
            throw ClientMessages.COMPUTE_INIT_FAILED.asException(e)
        }
        log.debug(s"Initialized Spark ${gaContext.sparkContext.version}")
        val progressManager = GPSparkProgressManager.attachToContext(gaContext, messages, cleanup)
        GPCancelTracker.track(adapterContext, progressManager)
        // Make the WebGIS context id available to the Spark jobs
        gaContext.sparkContext.hadoopConfiguration.set(WebGISContext.ConfigKey, webgis.id)
        // The function runs inside this scope so its processing and output spatial references,
        // control map (empty when none was given), extent and aggregation styles apply.
        jobEnvironment.withScope {
          function.executeFunction(
            new GPExecuteContext(adapterContext),
            parameters.createReader(adapterContext),
            parameters.createWriter(adapterContext))
        }
        success = true
      }
    } catch {
      // Catches every Throwable, fatal ones included, and hands it to the GP client error handler
      // with the function name and current job id.
      case th: Throwable =>
        ErrorHandler.handleErrorForGPClient(function.name, jobId, th, messages)
    } finally {
      if (success) {
        cleanup.runCleanupForSuccess()
      } else {
        cleanup.runCleanupForFailure()
      }
    }
  }

  private def initializeWebGISContext(serviceEnvironment: GPServiceEnvironment): WebGISContext = {
    // flatMap treats missing request properties and a missing token the same way: both throw a
    // job-init error wrapping an internal error.
    if (serviceEnvironment.requestProperties.flatMap(_.token).isEmpty) {
      throw InternalMessages("GP_JOB_INIT_ERROR").asException(
        InternalMessages.GP_INTERNAL_ERROR("Portal token not found in request properties.").asException()
      )
    }
    // The check above guarantees requestProperties is defined here; the token is defined too,
    // while an absent referrer becomes null.
    val tokenInfo = serviceEnvironment.requestProperties.get
    WebGISContext.fromCurrentMachine(Credentials.Token(tokenInfo.token.orNull, tokenInfo.getReferrer.orNull))
  }

  private def debugCurrentMachine(): Unit = {
    // Logging only: a failed machine-name lookup is logged and swallowed so it never aborts
    // execution.
    try {
      log.debug("Running on " +
        SiteManager.getInstance().getServerMachineManager.getServerMachineLocalHost.getMachineName)
    } catch {
      case NonFatal(e) =>
        log.debug(s"Unable to print current machine: ${e.getMessage}")
    }
  }
}

object GPToGAFunctionAdapter extends Serializable {
  def apply(factory: IGPFunctionFactory, function: GAFunction): GPToGAFunctionAdapter = new GPToGAFunctionAdapter(factory, function)
}
