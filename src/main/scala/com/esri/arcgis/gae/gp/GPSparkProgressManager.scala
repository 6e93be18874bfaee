/*
 * Turns Spark scheduler events into throttled task-progress messages for the user, and lets each
 * context register one such listener. onJobStart resets the per-stage task totals and completed
 * counts. onTaskEnd and onStageSubmitted update those counts and then call updateProgress, which
 * sums them into one job-wide figure. A failed stage sets its completed count to zero and arms a
 * one-time warning, which the next submitted stage with a nonzero attempt emits. The companion
 * object records each listener in a map so that muted can silence it for a block, and a cleanup
 * hook detaches the listener.
 */
package com.esri.arcgis.gae.gp

import com.esri.arcgis.gae.GAContext
import com.esri.arcgis.gae.UserMessages
import com.esri.arcgis.gae.l10n.LocalizableLogger
import com.esri.arcgis.st.time._
import org.apache.spark.scheduler._

import scala.collection.mutable

/**
 * Manages job progress (handles retries and muting).
 *
 * @param messages        GP user messages.
 * @param progressUpdateInterval Minimum interval between progress messages. Defaults to every 5 seconds.
 */
class GPSparkProgressManager(messages: UserMessages, progressUpdateInterval: Duration = 5.seconds)
  extends SparkListener {

  private val log = LocalizableLogger.forClass[GPSparkProgressManager]
  private val updateIntervalMs: Long = progressUpdateInterval.getAverageMilliseconds
  /**
   * Starting at zero makes the first updateProgress call pass the interval check at once.
   */
  private var _lastProgressTime: Long = 0
  private var currentJob: Long = 0L // Number of jobs started so far
  private var jobPending: Boolean = false // True until the first task has started
  private var lastJobStarted: Long = 0L // Time that current job became pending
  private val stageTasksTotal = mutable.HashMap.empty[Int, Int] // Tasks per stage (total)
  private val stageTasksCompleted = mutable.HashMap.empty[Int, Int] // Tasks per stage (completed)
  private var _warnOnRetry: Boolean = false // True if retry should be reported
  private var _muted: Boolean = false // True if muted

  private def jobTotalTasks: Int = stageTasksTotal.values.sum

  private def jobCompletedTasks: Int = stageTasksCompleted.values.sum

  /**
   * Returns a value only between the first job's start and its first task start, because later
   * jobs never set jobPending.
   */
  def jobPendingDurationMS: Option[Long] = {
    if (jobPending) Some(System.currentTimeMillis() - lastJobStarted) else None
  }

  private def updateProgress(): Unit = {
    val value = jobCompletedTasks
    val total = jobTotalTasks
    // Reaching the total always reports, whatever the interval. With the 5-second default and
    // tasks finishing every second, about one message appears per five seconds, plus the final
    // one.
    if (value == total || (System.currentTimeMillis() - _lastProgressTime) > updateIntervalMs) {
      if (!_muted) {
        messages.info(ClientMessages.GP_JOB_DIST_PROGRESS_TASKS(value, total))
      }
      // The timestamp advances even while muted, so unmuting does not cause an immediate burst.
      _lastProgressTime = System.currentTimeMillis()
    }
  }

  override def onJobStart(jobStart: SparkListenerJobStart): Unit = {
    currentJob += 1
    stageTasksTotal.clear()
    // Totals are keyed by stage id. Completed counts start at zero for every stage id of the job,
    // and onTaskEnd indexes them directly.
    stageTasksTotal ++= jobStart.stageInfos map (si => (si.stageId,si.numTasks))
    stageTasksCompleted.clear()
    stageTasksCompleted ++= jobStart.stageIds.map((_, 0))
    // Only the first job since this listener was created is tracked as pending.
    if (currentJob == 1) { // Initial job
      jobPending = true
      lastJobStarted = System.currentTimeMillis()
    }
    if (!_muted) {
      messages.info(ClientMessages.GP_JOB_DIST_INIT(jobTotalTasks))
    }
    log.debug(s"[Spark] Job has ${jobStart.stageInfos.length} stages")
  }

  override def onTaskStart(taskStart: SparkListenerTaskStart): Unit = {
    if (jobPending) {
      log.debug("[Spark] Job has accepted first task and is no longer pending")
      jobPending = false
    }
  }

  override def onTaskEnd(taskEnd: SparkListenerTaskEnd): Unit = {
    // Failed or killed tasks are not counted, so they do not inflate progress.
    if (taskEnd.taskInfo.successful) {
      stageTasksCompleted(taskEnd.stageId) += 1
      updateProgress()
    }
  }

  override def onStageSubmitted(stageSubmitted: SparkListenerStageSubmitted): Unit = {
    val stage = stageSubmitted.stageInfo.stageId
    val attempt = stageSubmitted.stageInfo.attemptId
    // A retried attempt may run only some of its tasks, so the rest count as already done. For
    // example, 100 total tasks with 30 resubmitted gives 70 completed.
    stageTasksCompleted(stage) = stageTasksTotal(stage) - stageSubmitted.stageInfo.numTasks
    log.debug(s"[Spark] Submitted stage '${stageSubmitted.stageInfo.name}' with ${stageSubmitted.stageInfo.numTasks} tasks (attempt=$attempt)")
    // _warnOnRetry is cleared at once, so one stage failure produces at most one retry warning.
    if ((attempt > 0) && _warnOnRetry) {
      _warnOnRetry = false // Don't repeat retry
      messages.warn(ClientMessages.GP_JOB_STAGE_RETRY(attempt))
    }
    updateProgress()
  }

  override def onStageCompleted(stageCompleted: SparkListenerStageCompleted): Unit = {
    val taskMetrics = stageCompleted.stageInfo.taskMetrics
    val stage = stageCompleted.stageInfo.stageId
    val attempt = stageCompleted.stageInfo.attemptId
    val stageDebugInfo = s"attempt=$attempt,gc-time=${taskMetrics.jvmGCTime}," +
      s"disk-spill=${taskMetrics.diskBytesSpilled}b,cpu-time=${taskMetrics.executorCpuTime}ns"
    stageCompleted.stageInfo.failureReason match {
      case None =>
        log.debug(s"[Spark] Completed stage '${stageCompleted.stageInfo.name}' ($stageDebugInfo)")
      case Some(reason) =>
        // Arms the retry warning that the next stage submission with a nonzero attempt emits.
        _warnOnRetry = true
        stageTasksCompleted(stage) = 0 // All completed tasks from this stage will need to be redone
        log.error(InternalMessages("GP_JOB_STAGE_FAILED", Map(
          "stageName" -> stageCompleted.stageInfo.name,
          "attempt" -> attempt,
          "reason" -> reason)))
    }
  }

  override def onExecutorAdded(executorAdded: SparkListenerExecutorAdded): Unit = {
    log.debug(s"[Spark] Executor added (host=${executorAdded.executorInfo.executorHost}," +
      s"cores=${executorAdded.executorInfo.totalCores})")
  }

  override def onExecutorRemoved(executorRemoved: SparkListenerExecutorRemoved): Unit = {
    log.debug(s"[Spark] Executor removed (reason=${executorRemoved.reason})")
  }

}

object GPSparkProgressManager {
  private val log = LocalizableLogger.forClass[GPSparkProgressManager.type]

  /**
   * Lets muted find the listener attached to a given context.
   */
  private val runningMap = mutable.HashMap.empty[GAContext, GPSparkProgressManager]

  def attachToContext(ga: GAContext, messages: UserMessages, cleanup: CleanupManager): GPSparkProgressManager = {
    log.debug("Attaching progress listener to SparkContext")
    val progressManager = new GPSparkProgressManager(messages)
    ga.sparkContext.addSparkListener(progressManager)
    runningMap.put(ga, progressManager)
    cleanup.onComplete("Detach Spark progress listener") {
      ga.sparkContext.removeSparkListener(progressManager)
      runningMap.remove(ga)
    }
    progressManager
  }

  /**
   * If no listener is attached to the context, the block simply runs. Otherwise the finally clause
   * unmutes the listener even when the block throws.
   */
  def muted[R](ga: GAContext)(block: => R): R = {
    runningMap.get(ga) match {
      case Some(progressManager) =>
        try {
          progressManager._muted = true
          log.debug("Muting spark progress messages")
          block
        } finally {
          progressManager._muted = false
          log.debug("Spark progress messages no longer muted")
        }
      case None =>
        block
    }
  }

}
