/*
 * Registers cleanup closures and runs them after a monitored block, picking them by whether the
 * block threw. Callers register closures through onError, onSuccess or onComplete, and
 * GenericCleanupManager stores each as a Task tagged with its condition and the call site that
 * registered it. monitor runs the block, then runs Success and Complete tasks on a normal return,
 * or Error and Complete tasks before rethrowing. The task buffer is not cleared after a run, so
 * tasks from an earlier monitor call on the same manager run again in a later one.
 */
package com.esri.arcgis.gae.gp

import com.esri.arcgis.gae.UserMessages
import com.esri.arcgis.gae.l10n.LocalizableLogger
import com.esri.arcgis.st.util.HasScope

import scala.collection.mutable

trait CleanupManager extends HasScope[CleanupManager] {

  def onError(f: => Any): Unit

  def onSuccess(f: => Any): Unit

  def onComplete(f: => Any): Unit

  def onError(description: String)(f: => Any): Unit

  def onSuccess(description: String)(f: => Any): Unit

  def onComplete(description: String)(f: => Any): Unit
}

object CleanupManager extends HasScope.Companion[CleanupManager] {
  sealed trait CleanupCode
  case object Error extends CleanupCode
  case object Success extends CleanupCode
  case object Complete extends CleanupCode

  def apply(): CleanupManager = new GenericCleanupManager

  def monitor[R](block: => R): R = (new GenericCleanupManager).monitor(block)

  /**
   * The block receives the same manager that monitors it, so tasks it registers run when that
   * block ends.
   */
  def monitor[R](block: CleanupManager => R): R = {
    val cleanup = new GenericCleanupManager
    cleanup.monitor(block(cleanup))
  }
}

class GenericCleanupManager
  extends HasScope[CleanupManager](CleanupManager.companionOf) with CleanupManager {

  private val log = LocalizableLogger.forClass[GenericCleanupManager]

  private val tasks = new mutable.ArrayBuffer[Task]

  def onError(f: => Any): Unit = addTask(CleanupManager.Error, f)

  def onSuccess(f: => Any): Unit = addTask(CleanupManager.Success, f)

  def onComplete(f: => Any): Unit = addTask(CleanupManager.Complete, f)

  def onError(description: String)(f: => Any): Unit = addTask(CleanupManager.Error, f, description)

  def onSuccess(description: String)(f: => Any): Unit = addTask(CleanupManager.Success, f, description)

  def onComplete(description: String)(f: => Any) = addTask(CleanupManager.Complete, f, description)

  def runCleanupForFailure(): Unit = runTasks(CleanupManager.Error, CleanupManager.Complete)

  def runCleanupForSuccess(): Unit = runTasks(CleanupManager.Success, CleanupManager.Complete)

  def monitor[R](block: => R): R = withScope {
    try {
      val result = block
      runCleanupForSuccess()
      result
    } catch {
      // Catching Throwable means cleanup runs even for fatal errors. runTasks swallows task
      // failures, so the rethrown exception is always the block's own.
      case t: Throwable =>
        runCleanupForFailure()
        throw t
    }
  }

  /**
   * @param messages Unused.
   */
  def monitor[R](messages: UserMessages)(block: => R): R = try {
    val result = block
    runCleanupForSuccess()
    result
  } catch {
    case t: Throwable =>
      runCleanupForFailure()
      throw t
  }

  private val skipClasses = Seq(classOf[GenericCleanupManager],
    classOf[com.esri.arcgis.gae.gp.fn.GAFunctionContext]).map(_.getName)

  // Finds the first stack frame outside the cleanup machinery, i.e. the code that registered the task.
  private def getCallSiteString: String = {
    // Index 4 skips getStackTrace, getCallSiteString, addTask and the on* method. dropWhile then
    // skips further frames from the skipped classes. If no frame remains, head throws and the
    // registration fails.
    val frame = Thread.currentThread().getStackTrace
      .drop(4)
      .dropWhile(x => skipClasses.contains(x.getClassName))
      .head
    frame.getFileName + ":" + frame.getLineNumber
  }

  private def addTask(condition: CleanupManager.CleanupCode, task: => Any): Unit =
    // Wrapping the by-name argument in a function defers its evaluation from registration until
    // runTasks.
    tasks += Task(condition, () => task, None, getCallSiteString)

  private def addTask(condition: CleanupManager.CleanupCode, task: => Any, name: String): Unit =
    tasks += Task(condition, () => task, Some(name), getCallSiteString)

  private def runTasks(conditions: CleanupManager.CleanupCode*): Unit = {
    log.debug(s"Running cleanup tasks for conditions (${conditions.mkString(",")})")
    // filter keeps registration order across conditions. For example, tasks registered as
    // Complete, Error, Complete run in that order on failure, not grouped by condition.
    tasks.filter(task => conditions.contains(task.condition)).foreach { task =>

      // Produces text like "'close' @ Foo.scala:42", or "? @ Foo.scala:42" when no description was
      // given.
      val taskName = (task.description.map(d => s"'$d'").getOrElse("?") + " @ " + task.callSite)

      log.debug(InternalMessages("CLEANUP_TASK_RUNNING", Map("taskName" -> taskName)))
      try {
        task.task()
        log.debug(InternalMessages("CLEANUP_TASK_SUCCESSFUL", Map("taskName" -> taskName)))
      } catch {
        // A failing task is logged with its throwable, and the loop continues with the next task.
        case t: Throwable =>
          log.error(InternalMessages("CLEANUP_TASK_FAILED",
            Map("taskName" -> taskName, "reason" -> t.getMessage)), t)
      }

    }
  }

  /**
   * condition is matched against the CleanupCode values by equality in runTasks.
   */
  private case class Task(condition: Any,
                          task: () => Any,
                          description: Option[String],
                          callSite: String)

}
