/*
 * Polls a status file in the service's working folder on a three-second timer and cancels the
 * Spark work through the context provider when the file reports cancellation. The same tick also
 * cancels, and posts an error message, when the progress manager reports a job pending longer than
 * sixty seconds. The timer starts as soon as a tracker is constructed. The companion's track ties
 * detach to the cleanup, so polling stops when cleanup completes.
 */
package com.esri.arcgis.gae.gp

import java.nio.file.{Files, Path, Paths}
import java.nio.{ByteBuffer, ByteOrder}

import com.esri.arcgis.gae.gp.util.Timer
import com.esri.arcgis.gae.l10n.LocalizableLogger
import com.esri.arcgis.st.time.Duration

import scala.util.control.NonFatal

class GPCancelTracker(adapterContext: GPAdapterContext, progressManager: GPSparkProgressManager) {

  private val log = LocalizableLogger.forClass[GPCancelTracker]
  private val statusFilePath: Path = Paths.get(adapterContext.serviceEnvironment.workingFolder, "status.dat")
  log.debug(s"Using status file '$statusFilePath' to track cancel")
  /**
   * Converted to milliseconds, giving 60000, so it can be compared directly with
   * jobPendingDurationMS.
   */
  private val timeoutDuration = Duration.seconds(60).getAverageMilliseconds
  /**
   * Once set, this flag latches cancellation, so later checks skip reading the file.
   */
  @volatile private var _cancelled = false
  @volatile private var _statusReadFailed = false

  val timer = Timer(Duration(3, "seconds"), {
    // Check for cancel every few seconds and stop the running spark jobs
    if (getIsCancelled) {
      log.debug(s"Job '${adapterContext.serviceEnvironment.jobId}' cancelled, stopping all spark jobs")
      // Failures are printed and swallowed, so the pending-timeout check below still runs on this
      // tick.
      try {
        adapterContext.gaContextProvider.cancel()
      } catch {
        case NonFatal(e) => e.printStackTrace()
      }
    }

    // Cancel jobs that stay pending longer than the timeout
    progressManager.jobPendingDurationMS match {
      // For example, a job pending for 61000 ms exceeds 60000 and is cancelled; this repeats on
      // every tick while the condition holds.
      case Some(ms) if ms > timeoutDuration =>
        adapterContext.messages error ClientMessages.JOB_PENDING_TIMEOUT
        adapterContext.gaContextProvider.cancel()
      case _ =>
    }
  })
  timer.start()

  def detach(): Unit = {
    timer.stop()
  }

  /**
    * Returns true if user cancelled
    */
  def getIsCancelled: Boolean = {
    if (_cancelled) return true

    try {
      // A file shorter than four bytes makes getInt throw, which the catch below turns into false.
      val buffer = ByteBuffer.wrap(Files.readAllBytes(statusFilePath)).order(ByteOrder.LITTLE_ENDIAN)
      // A status of 7 marks the job as cancelled
      val status = buffer.getInt(0)
      if (status == 7) {
        _cancelled = true
        true
      } else false
    } catch {
      case t:Throwable =>
        // A missing or unreadable file is treated as not cancelled on every poll, but only the
        // first failure is logged.
        if (!_statusReadFailed) { // Log only once
          log.error(InternalMessages.GP_INTERNAL_ERROR(s"Error reading '$statusFilePath' " + t.getMessage))
          _statusReadFailed = true
        }
        false
    }
  }
}

object GPCancelTracker {
  def track(adapterContext:GPAdapterContext, progressManager:GPSparkProgressManager): Unit = {
    val tracker = new GPCancelTracker(adapterContext, progressManager)
    adapterContext.cleanup onComplete { tracker.detach() }
  }
}
