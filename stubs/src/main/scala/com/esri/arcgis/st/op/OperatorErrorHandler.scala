// Stand-in for the analytics engine's per-task operator error handler (com.esri.arcgis.st.op).
package com.esri.arcgis.st.op

/**
 * Receives the per-feature errors of an operator. The handler of the running task is found with
 * [[OperatorErrorHandler.get]]; an error key is a string or a message code value.
 */
trait OperatorErrorHandler {

  def handleError(key: Any): Unit = handleError(key, null)

  def handleError(key: Any, exception: Throwable): Unit
}

object OperatorErrorHandler {

  private val current = new ThreadLocal[OperatorErrorHandler]

  /** The handler installed for the current thread (task), or one that throws each error. */
  def get(): OperatorErrorHandler = Option(current.get()).getOrElse(Throwing)

  /** Installs the handler for the current thread until [[clear]]. */
  def set(handler: OperatorErrorHandler): Unit = current.set(handler)

  def clear(): Unit = current.remove()

  /**
   * A handler that passes each error to `record` and applies `mode`; the runner calls
   * `featureProcessed` once per feature so that the threshold has its base.
   */
  def forMode(mode: OperatorErrorMode)(record: (Any, Throwable) => Unit): ModeErrorHandler =
    new ModeErrorHandler(mode, record)

  /** Applies an [[OperatorErrorMode]] to the errors of one task. */
  class ModeErrorHandler(mode: OperatorErrorMode, record: (Any, Throwable) => Unit) extends OperatorErrorHandler {
    private var features = 0L
    private var errors = 0L

    def featureProcessed(): Unit = {
      features += 1
      check(null, null)
    }

    override def handleError(key: Any, exception: Throwable): Unit = {
      errors += 1
      record(key, exception)
      check(key, exception)
    }

    private def check(key: Any, exception: Throwable): Unit = mode match {
      case OperatorErrorMode.FailNever =>
      case OperatorErrorMode.FailAtPercentageThreshold(fraction, minCount) =>
        if (features >= minCount && errors > fraction * features)
          throw new OperatorErrorException(key,
            s"$errors of $features features failed, more than ${fraction * 100}%", exception)
    }
  }

  /** Used when no handler is installed: every error fails the operator. */
  private object Throwing extends OperatorErrorHandler {
    override def handleError(key: Any, exception: Throwable): Unit =
      throw new OperatorErrorException(key, s"Operator error: $key", exception)
  }
}

/** Raised when an operator's errors exceed what its error mode allows. */
class OperatorErrorException(val key: Any, message: String, cause: Throwable) extends RuntimeException(message, cause)
