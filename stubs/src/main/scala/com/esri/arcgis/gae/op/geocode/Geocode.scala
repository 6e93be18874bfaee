// Stand-in for the analytics engine's batch geocoder (com.esri.arcgis.gae.op.geocode).
package com.esri.arcgis.gae.op.geocode

import com.esri.arcgis.gae.op.AccumulatingErrorMode
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.st.FeatureSchema
import com.esri.arcgis.st.geometry.SpatialReference
import org.json4s.JsonAST.{JObject, JString}
import org.json4s.jackson.JsonMethods.parse

import scala.language.reflectiveCalls

/** The locator's options: source country, category and location type (each optional). */
case class LocatorParameters(sourceCountry: Option[String] = None,
                             category: Option[String] = None,
                             locationType: Option[String] = None)

/**
  * Geocodes the features of `input` with the geocode service at `serviceUrl`: `geocodeParameters`
  * is the JSON object that maps each locator address field to an input field. Requests go through
  * `httpClient` (anything with `post(url, params): String`), `numLocatorCallsPerTask` at once per
  * task; the result is in `outSR`, with all input attributes when `includeAllAttributes`. Records
  * that fail are reported to `errorMode`.
  */
class Geocoder(val serviceUrl: String,
               val geocodeParameters: String,
               val input: FeatureRDD,
               val httpClient: Geocoder.HttpClient,
               val includeAllAttributes: Boolean,
               val numLocatorCallsPerTask: Int,
               val locatorParameters: LocatorParameters,
               val outSR: Option[SpatialReference],
               val errorMode: AccumulatingErrorMode) {

  /** Whether the locator supports `country` as source country. */
  def supportsSourceCountry(country: String): Boolean =
    throw new UnsupportedOperationException("not done yet: Geocoder.supportsSourceCountry")

  /** The geocoded features: a point (or none when unmatched) and the match attributes per input feature. */
  def execute(): FeatureRDD =
    throw new UnsupportedOperationException("not done yet: Geocoder.execute")
}

object Geocoder {
  /** What the geocoder needs of an HTTP client. */
  type HttpClient = AnyRef {def post(url: String, params: Map[String, String]): String}
}

/** The geocode service client's constants. */
object GeocodeClient {
  /** The error key of records that still failed after retrying. */
  val FailedWithRetryCode: String = "GEOCODE_FAILED_WITH_RETRY"
}

/** Helpers on the tool's geocode parameters. */
object GeocodeUtil {

  /**
    * The input fields that `geocodeParameters` (a JSON object of locator field to input field)
    * names but `schema` lacks (ignoring case).
    */
  def getUnmatchedFields(geocodeParameters: String, schema: FeatureSchema): Seq[String] = {
    parse(geocodeParameters) match {
      case JObject(fields) => fields.collect { case (_, JString(f)) if f.nonEmpty && !schema.hasAttribute(f) => f }
      case _ => Nil
    }
  }
}

/** A failure of the geocode service client; `cause` is the underlying failure, if any. */
class GeocodeClientException(message: String, val cause: Throwable = null) extends Exception(message, cause)

class AnalyzeGeocodeInputDefaultFailure(cause: Throwable) extends GeocodeClientException("Failed to analyze the geocode input", cause)

class InvalidLocator(val locator_url: String, cause: Throwable) extends GeocodeClientException(s"Invalid locator: $locator_url", cause)

class DuplicateFields(val field: String) extends GeocodeClientException(s"Field mapped more than once: $field")

class BatchGeoCodeDefaultFailure(cause: Throwable) extends GeocodeClientException("Batch geocoding failed", cause)

class FieldsNotExist extends GeocodeClientException("Mapped fields do not exist in the input")

class NoMatchesReturned extends GeocodeClientException("The locator returned no matches")

class LocatorFieldNotSupported extends GeocodeClientException("The locator does not support a mapped field")

class AddressLocatorConnectionError(cause: Throwable) extends GeocodeClientException("Cannot connect to the locator", cause)

class AddressLocatorConnectionErrorToHandle(cause: Throwable) extends GeocodeClientException("Cannot connect to the locator", cause)

class BlockedWorldGeocodeService extends GeocodeClientException("The world geocode service cannot be used")

class PartialFieldMappingWarning(val fields: String) extends GeocodeClientException(s"Fields not mapped: $fields")

class GenericCertificateError(cause: Throwable) extends GeocodeClientException("Certificate error", cause)
