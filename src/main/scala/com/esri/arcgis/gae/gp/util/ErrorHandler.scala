/*
 * Turns failures from geoprocessing jobs into localizable user messages and logs each one.
 * handleErrorForGPClient is the entry point: it picks the message(s) for the exception, posts them
 * to UserMessages, and logs GP_TOOL_FAILED with the flattened exception text.
 * improveExceptionMessage sorts a Throwable using its type, substrings of Spark messages, and the
 * causes returned by ExceptionUtil.flatten. DistributedSparkException reads the class name out of
 * a SparkException message so that geocoding failures raised inside tasks can be recognized.
 */
package com.esri.arcgis.gae.gp.util

import javax.net.ssl.SSLHandshakeException

import com.esri.arcgis.gae.UserMessages
import com.esri.arcgis.gae.gp.ClientMessages._
import com.esri.arcgis.gae.gp.InternalMessages._
import com.esri.arcgis.gae.gp.ClientMessageCodes
import com.esri.arcgis.gae.l10n.{LocalizableException, LocalizableLogger, LocalizableMessage}
import com.esri.arcgis.gae.op.geocode.{AddressLocatorConnectionError, GeocodeClientException}
import org.apache.spark.SparkException

import scala.util.control.NonFatal

object ErrorHandler {

  private val log = LocalizableLogger.forClass[ErrorHandler.type]

  /** Attempts to find a more appropriate, less verbose message than the exception's message.
    *
    * @param t Throwable
    * @return Localizable message
    */
  def improveExceptionMessage(t: Throwable): Option[LocalizableMessage] = {
    // Lazy, so flattening runs only when a later branch first needs it, and the result is then
    // reused by the following checks.
    lazy val flattened = ExceptionUtil.flatten(t)
    // Branches are tried in order and the first match wins; for example, a SparkException whose
    // message contains "cancelled" but whose cause chain holds an OutOfMemoryError gives
    // OUT_OF_RESOURCES.
    if (t.isInstanceOf[OutOfMemoryError]) {
      Some(OUT_OF_RESOURCES)
    } else if (t.isInstanceOf[SparkException] && flattened.exists(_.isInstanceOf[OutOfMemoryError])) {
      Some(OUT_OF_RESOURCES)
    } else if (t.isInstanceOf[SparkException] && t.getMessage.contains("cancelled")) {
      Some(JOB_CANCELLED)
    } else if (t.isInstanceOf[SparkException] && t.getMessage.contains("ShapefileRDD")) {
      Some(FILE_DATASET_READ_ERROR)
    } else if (flattened.exists(_.isInstanceOf[SSLHandshakeException])) {
      Some(GENERIC_CERTIFICATE_ERROR)
    } else if (flattened.exists(_.isInstanceOf[ClassNotFoundException])) {
      // The get cannot fail, because the exists check just above found a match.
      val cnfe = flattened.find(_.isInstanceOf[ClassNotFoundException]).get
      Some(MISSING_DEPENDENCY(cnfe.getMessage))
    } else if (t.isInstanceOf[SparkException]) {
      t.asInstanceOf[SparkException] match {
        case DistributedSparkException(geocodeError) if classOf[GeocodeClientException].isAssignableFrom(geocodeError) =>
          // Exact class equality, so any other GeocodeClientException class falls through to the
          // default batch failure.
          if (geocodeError == classOf[AddressLocatorConnectionError]) {
            Some(ADDRESS_LOCATOR_CONNECTION_ERROR)
          } else {
            Some(BATCH_GEOCODE_DEFAULT_FAILURE)
          }
        case _ => None
      }
    } else {
      None
    }
  }

  /** Returns the localizable message of t if available.
    * Else, attempts to find a more appropriate, less verbose message than the exception's message.
    *
    * @param t Throwable
    * @return Localizable message
    */
  def getOrImproveExceptionMessage(t: Throwable): Option[LocalizableMessage] = {
    t match {
      // A null cause yields None, so nothing extra is reported for an exception without a cause.
      case null => None
      case le: LocalizableException => Some(le.localizableMessage)
      case _ => improveExceptionMessage(t)
    }
  }

  def handleErrorForGPClient(functionName: String, jobId: String, exception: Throwable, messages: UserMessages): Unit = {
    exception match {
      case le: LocalizableException if le.localizableMessage.resourceKey == "INVALID_PARAMETER" =>
        // The cause's message, if any, is posted before the invalid-parameter message itself.
        getOrImproveExceptionMessage(le.getCause).foreach(message => messages.error(message))
        messages.error(le.localizableMessage)
        log.error(GP_TOOL_FAILED(jobId, functionName, ExceptionUtil.getFlattenedString(le)), le)

      case le: LocalizableException if ClientMessageCodes.hasCode(le) =>
        messages.error(le.localizableMessage)
        log.error(GP_TOOL_FAILED(jobId, functionName, ExceptionUtil.getFlattenedString(le)), le)

      case t: Throwable =>
        // Used when no branch of improveExceptionMessage matches.
        val message = improveExceptionMessage(t).getOrElse(UNHANDLED_TOOL_FAILURE(functionName, jobId))
        messages.error(message)
        log.error(GP_TOOL_FAILED(jobId, functionName, ExceptionUtil.getFlattenedString(t)), t)
    }
  }

  /** Use this class to extract the original class of an exception thrown during the execution of a task. */
  object DistributedSparkException {

    /**
     * Group 1 captures the dotted class name that comes before the first colon.
     */
    private val classNamePattern = """([a-z]+(\..[a-z]+)*\.[A-Z][a-zA-Z]+):""".r

    def unapply(se: SparkException): Option[Class[_]] = {
      // Only the first match is used, and a name that Class.forName cannot load gives None instead
      // of throwing.
      classNamePattern.findFirstMatchIn(se.getMessage).map(_.group(1)).flatMap { className =>
        try {
          Some(Class.forName(className))
        } catch {
          case NonFatal(_) =>
            None
        }
      }
    }
  }

}
