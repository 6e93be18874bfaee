package com.esri.arcgis.gae.gp

import com.esri.arcgis.gae.{GAContext, UserMessages}
import com.esri.arcgis.gae.gp.InternalMessages._

import scala.util.{Failure, Success, Try}

/**
 * Provides a GeoAnalytics context.
 */
trait GAContextProvider {
  /**
   * Returns a GeoAnalytics context.
   */
  def getContext: GAContext

  /**
   * Cancels currently running Spark job, if any.
   */
  def cancel(): Unit
}

/**
 * Provides a reference to a previously created GAContext.
 * @param gaContext GeoAnalytics context.
 */
class GenericContextProvider(gaContext: GAContext) extends GAContextProvider {
  override def getContext: GAContext = gaContext

  override def cancel(): Unit = gaContext.sparkContext.cancelAllJobs()
}

/**
 * Provides a temporary context for the duration of a tool process.
 * @param cleanup Cleanup manager.
 */
class ManagementContextProvider(cleanup: CleanupManager) extends GAContextProvider {
  /**
   * Lazy, so the first call to either getContext or cancel creates the temporary context.
   */
  private lazy val gaContext = GAContextManager.getTemporaryGAContext(cleanup)

  def getContext: GAContext = gaContext

  def cancel(): Unit = gaContext.sparkContext.cancelAllJobs()
}

object SparkServiceContextProvider {
  /**
   * Returns a new instance.
   * @param serviceEnvironment GP service environment information.
   * @param messages Provides messaging functions.
   * @param cleanup Cleanup manager.
   */
  def apply(serviceEnvironment: GPServiceEnvironment, messages: UserMessages, cleanup: CleanupManager) = {
    val platformService = SparkPlatformService.getForService(serviceEnvironment.serviceName)
    val jobId = serviceEnvironment.jobId
    new SparkServiceContextProvider(platformService, jobId, messages, cleanup)
  }
}

/**
 * Provides a previously created GAContext. Sets and clears the job group on the SparkContext based on the job id.
 * @param sparkService Provides GAContexts.
 * @param jobId GP job id.
 * @param messages Provides messaging functions.
 * @param cleanup Cleanup manager.
 */
class SparkServiceContextProvider(sparkService: SparkService, jobId: String, messages: UserMessages, cleanup: CleanupManager)
  extends GAContextProvider {

  /**
   * Stays null until the first getContext succeeds; cancel relies on this.
   */
  @volatile private var gaContext: GAContext = _

  def getContext: GAContext = {
    if (gaContext == null) {
      // Checked first so an unstarted service reports its own message rather than a context
      // creation error.
      if (!sparkService.isStarted) throw SPARK_SERVICE_NOT_STARTED.asException
      Try(sparkService.acquireContext()) match {
        case Success(v) => gaContext = v
        case Failure(e) => throw SPARK_CONTEXT_CREATE_ERROR(e.getMessage).asException(e)
      }

      // Registered only after a successful acquire; a failed acquire throws before this point.
      cleanup.onComplete {
        sparkService.releaseContext()
      }

      // Set job group on SparkContext to correspond with the job id.
      val jobTitle = s"GeoAnalytics#$jobId"
      // interruptOnCancel lets cancelJobGroup interrupt running task threads.
      gaContext.sparkContext.setJobGroup(jobId, jobTitle, interruptOnCancel = true)
      cleanup.onComplete {
        gaContext.sparkContext.clearJobGroup()
      }

      gaContext
    } else gaContext
  }

  def cancel(): Unit = {
    // Before getContext, no job group was set, so there is nothing to cancel.
    if (gaContext != null) {
      gaContext.sparkContext.cancelJobGroup(jobId)
    }
  }
}
