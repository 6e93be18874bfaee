/*
 * Checks that a cancel tracker over a job's working folder reports a cancelled status read from
 * the folder's status file, and then calls the context provider's cancel from its own timer. The
 * test writes a starting status and builds an adapter context whose provider only records the
 * cancel call. The tracker is detached in finally, so its timer stops even when an assertion
 * fails.
 */
package com.esri.arcgis.gae.gp

import java.nio.file.Files

import com.esri.arcgis.gae.{GAContext, UserMessages}
import com.esri.arcgis.host.GPServer
import org.junit.Assert._
import org.junit.Test

/** A job is cancelled when the GP server writes the cancelled status into its `status.dat`. */
class GPCancelTrackerTest {

  @Test def cancelsTheSparkJobsOnceTheStatusFileSaysCancelled(): Unit = {
    val workingFolder = Files.createTempDirectory("job").toFile
    GPServer.writeStatus(workingFolder, 4)
    // Volatile because cancel() is called from the tracker's timer thread while this thread polls
    // the flag.
    @volatile var cancelled = false
    val provider = new GAContextProvider {
      // Throws, so any attempt to reach a Spark context through the provider fails the test
      // instead of starting one.
      override def getContext: GAContext = throw new IllegalStateException("no Spark here")
      override def cancel(): Unit = cancelled = true
    }
    val environment = GPServiceEnvironment("j1", workingFolder.getPath, None, "System/GeoAnalyticsTools", "GPServer", Map.empty)
    val context = GPAdapterContext(null, environment, null, UserMessages.silent, null, provider, null, null, isDebug = false)
    val tracker = new GPCancelTracker(context, new GPSparkProgressManager(UserMessages.silent))
    try {
      assertFalse(tracker.getIsCancelled)
      GPServer.writeStatus(workingFolder, GPServer.CancelledStatus)
      // The status is true right after the write, while the call to the provider's cancel only
      // comes later from the timer.
      assertTrue(tracker.getIsCancelled)
      // The tracker's timer polls every 3 seconds.
      val deadline = System.currentTimeMillis + 10000
      // Polls in 100 ms steps for up to 10 seconds, which covers more than three timer ticks, and
      // stops as soon as the flag is set.
      while (!cancelled && System.currentTimeMillis < deadline) Thread.sleep(100)
      assertTrue(cancelled)
    } finally tracker.detach()
  }
}
