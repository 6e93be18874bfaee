// Stand-in for the analytics engine's batch geocoder (com.esri.arcgis.gae.op.geocode).
package com.esri.arcgis.gae.op.geocode

import java.io.IOException
import java.net.MalformedURLException

import com.esri.arcgis.gae.op.AccumulatingErrorMode
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.st.geometry._
import com.esri.arcgis.st.{Attribute, AttributeDataType, Feature, FeatureSchema, GeometryInfo}
import com.esri.core.geometry.Point
import org.json4s._
import org.json4s.jackson.JsonMethods.{compact, parse, render}

import scala.language.reflectiveCalls
import scala.util.control.NonFatal
import scala.util.{Failure, Success, Try}

/** The locator's options: source country, category and location type (each optional). */
case class LocatorParameters(sourceCountry: Option[String] = None,
                             category: Option[String] = None,
                             locationType: Option[String] = None)

/**
 * Geocodes the features of `input` with the geocode service at `serviceUrl`: `geocodeParameters`
 * is the JSON object that maps each locator address field to an input field. Requests go through
 * `httpClient` (anything with `post(url, params): String`): the service description once, then the
 * addresses in batches of the locator's `MaxBatchSize`, the input spread so that each task makes
 * about `numLocatorCallsPerTask` calls. Each feature comes out as a point in `outSR` (none when
 * unmatched) with the result fields, after all input attributes when `includeAllAttributes`. A
 * batch that still fails after retrying is reported to `errorMode` and its features left out.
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

  /** The service's description, read once, on the driver. */
  private lazy val locator: Geocoder.Locator = Geocoder.describe(serviceUrl, httpClient)

  /** Whether the locator supports `country` as source country (one that lists no countries supports all). */
  def supportsSourceCountry(country: String): Boolean =
    locator.countries.isEmpty || locator.countries.exists(_.equalsIgnoreCase(country))

  /** The geocoded features: a point (or none when unmatched) and the match attributes per input feature. */
  def execute(): FeatureRDD = {
    val schema = input.featureSchema
    val mapping = Geocoder.fieldMapping(geocodeParameters, locator.addressFields, schema)
    val kept = schema.copy(attributes = if (includeAllAttributes) schema.attributes else Nil)
    val results = Geocoder.ResultFields.map { case (name, dataType) => Attribute(kept.findUniqueName(name), dataType) }
    val sref = outSR.getOrElse(locator.sref)
    val outSchema = FeatureSchema(kept.attributes ++ results, Some(GeometryInfo(GeometryType.Point, Some(sref))), None)
    val params = Seq("sourceCountry" -> locatorParameters.sourceCountry, "category" -> locatorParameters.category,
      "locationType" -> locatorParameters.locationType).collect { case (k, Some(v)) => k -> v }.toMap
    val batch = new Geocoder.Batch(serviceUrl.stripSuffix("/") + "/geocodeAddresses", httpClient, mapping, params,
      includeAllAttributes, locator.sref, sref)
    val size = locator.maxBatchSize
    val perTask = size.toLong * math.max(1, numLocatorCallsPerTask)
    val tasks = math.max(1L, (input.count() + perTask - 1) / perTask).toInt
    val spread = if (tasks == input.getNumPartitions) input
    else if (tasks < input.getNumPartitions) input.coalesce(tasks) else input.repartition(tasks)
    val mode = errorMode
    FeatureRDD(input.gaContext, spread.mapPartitions { features =>
      val handler = mode.newHandler()
      features.grouped(size).flatMap { group =>
        group.foreach(_ => handler.featureProcessed())
        batch(group) match {
          case Success(located) => located
          case Failure(e) =>
            group.foreach(_ => handler.handleError(GeocodeClient.FailedWithRetryCode, e))
            Nil
        }
      }
    }, outSchema)
  }
}

object Geocoder {
  /** What the geocoder needs of an HTTP client. */
  type HttpClient = AnyRef {def post(url: String, params: Map[String, String]): String}

  /** The result fields each feature gets: match status (M or U), score (0 to 100) and matched address. */
  private val ResultFields = Seq("Status" -> AttributeDataType.String, "Score" -> AttributeDataType.Float64,
    "Match_addr" -> AttributeDataType.String)

  /** How often a batch is sent before its features count as failed. */
  private val Attempts = 3

  /** What the service description tells: address fields, countries, largest batch, spatial reference. */
  private case class Locator(addressFields: Seq[String], countries: Seq[String], maxBatchSize: Int, sref: SpatialReference)

  private def number(v: JValue): Option[Double] = v match {
    case JDouble(d) => Some(d)
    case JInt(i) => Some(i.toDouble)
    case JLong(l) => Some(l.toDouble)
    case JDecimal(d) => Some(d.toDouble)
    case _ => None
  }

  private def string(v: JValue): Option[String] = v match {
    case JString(s) => Some(s)
    case _ => None
  }

  private def errorMessage(answer: JValue): Option[String] = answer \ "error" match {
    case error: JObject => Some(string(error \ "message").getOrElse("error") +
      (error \ "details").children.flatMap(string).map(" " + _).mkString)
    case _ => None
  }

  /** The service description at `url`: a connection failure or an answer that is no locator's raise. */
  private def describe(url: String, client: HttpClient): Locator = {
    val text = try client.post(url, Map.empty) catch {
      case e: MalformedURLException => throw new InvalidLocator(url, e)
      case e: IOException => throw new AddressLocatorConnectionError(e)
      case NonFatal(e) => throw new InvalidLocator(url, e)
    }
    val answer = try parse(text) catch { case NonFatal(e) => throw new InvalidLocator(url, e) }
    errorMessage(answer).foreach(m => throw new InvalidLocator(url, new Exception(m)))
    val fields = (answer \ "addressFields").children.flatMap(f => string(f \ "name"))
    if (fields.isEmpty) throw new InvalidLocator(url, new Exception("The service lists no address fields."))
    val sref = answer \ "spatialReference" match {
      case o: JObject => SpatialReference.fromJson(compact(render(o)))
      case _ => SpatialReference(4326)
    }
    val maxBatchSize = number(answer \ "locatorProperties" \ "MaxBatchSize").map(_.toInt).filter(_ > 0).getOrElse(1000)
    Locator(fields, (answer \ "countries").children.flatMap(string), maxBatchSize, sref)
  }

  /**
   * The locator fields of `geocodeParameters` with the index of their input field in `schema`:
   * a field given twice, a field the locator lacks, or no input field found, raise.
   */
  private def fieldMapping(geocodeParameters: String, addressFields: Seq[String], schema: FeatureSchema): Seq[(String, Int)] = {
    val pairs = Try(parse(geocodeParameters)) match {
      case Success(JObject(fields)) => fields
      case Success(_) => throw new AnalyzeGeocodeInputDefaultFailure(new IllegalArgumentException("geocodeParameters is not a JSON object"))
      case Failure(e) => throw new AnalyzeGeocodeInputDefaultFailure(e)
    }
    pairs.map(_._1).groupBy(_.toLowerCase).values.find(_.size > 1).foreach(f => throw new DuplicateFields(f.head))
    val mapped = pairs.map { case (field, value) =>
      addressFields.find(_.equalsIgnoreCase(field)).getOrElse(throw new LocatorFieldNotSupported) -> value
    }.collect { case (field, JString(input)) if schema.hasAttribute(input) => field -> schema.attributeIndex(input) }
    if (mapped.isEmpty) throw new FieldsNotExist
    mapped
  }

  /** Geocodes one batch of features at `url` (the batch endpoint), retrying; runs in the tasks. */
  private class Batch(url: String, client: HttpClient, mapping: Seq[(String, Int)], params: Map[String, String],
                      keepAttributes: Boolean, from: SpatialReference, to: SpatialReference) extends Serializable {

    def apply(features: Seq[Feature]): Try[Seq[Feature]] = {
      val records = features.zipWithIndex.map { case (feature, id) =>
        val address = mapping.flatMap { case (field, index) => text(feature.attributes(index)).map(field -> JString(_)) }
        JObject("attributes" -> JObject(("OBJECTID" -> JInt(id)) :: address.toList))
      }
      val request = params + ("addresses" -> compact(render(JObject("records" -> JArray(records.toList)))))
      attempt(1)(locations(request)).map { byId =>
        features.zipWithIndex.map { case (feature, id) => located(feature, byId.get(id)) }
      }
    }

    private def attempt[T](n: Int)(call: => T): Try[T] = Try(call) match {
      case Failure(_) if n < Attempts =>
        Thread.sleep(100L * n)
        attempt(n + 1)(call)
      case result => result
    }

    /** An address value as text (a whole number without its fraction). */
    private def text(value: Any): Option[String] = value match {
      case null => None
      case d: Double if d.isWhole && !d.isInfinite => Some(d.toLong.toString)
      case f: Float if f.isWhole && !f.isInfinite => Some(f.toLong.toString)
      case v => Some(v.toString).filter(_.trim.nonEmpty)
    }

    /** The answer's locations by their `ResultID`. */
    private def locations(request: Map[String, String]): Map[Int, JValue] = {
      val text = try client.post(url, request) catch {
        case e: IOException => throw new AddressLocatorConnectionError(e)
        case NonFatal(e) => throw new BatchGeoCodeDefaultFailure(e)
      }
      val answer = try parse(text) catch { case NonFatal(e) => throw new BatchGeoCodeDefaultFailure(e) }
      errorMessage(answer).foreach(m => throw new BatchGeoCodeDefaultFailure(new Exception(m)))
      answer \ "locations" match {
        case JArray(all) => all.flatMap(l => number(l \ "attributes" \ "ResultID").map(_.toInt -> l)).toMap
        case _ => throw new NoMatchesReturned
      }
    }

    /** The feature's point (none without a location) and result fields, after its attributes if kept. */
    private def located(feature: Feature, location: Option[JValue]): Feature = {
      val l = location.getOrElse(JNothing)
      val point = (number(l \ "location" \ "x"), number(l \ "location" \ "y")) match {
        case (Some(x), Some(y)) if !x.isNaN && !y.isNaN => MapGeometry(new Point(x, y), from).project(to).getGeometry
        case _ => null
      }
      val score = number(l \ "attributes" \ "Score").orElse(number(l \ "score")).getOrElse(0.0)
      val status = string(l \ "attributes" \ "Status").getOrElse(if (point == null) "U" else "M")
      val address = string(l \ "attributes" \ "Match_addr").orElse(string(l \ "address")).filter(_.nonEmpty).orNull
      val results = Array[Any](status, score, address)
      new Feature(if (keepAttributes) feature.attributes ++ results else results, point, null)
    }
  }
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
   * names but `schema` lacks (ignoring case); text that is not JSON raises.
   */
  def getUnmatchedFields(geocodeParameters: String, schema: FeatureSchema): Seq[String] = {
    Try(parse(geocodeParameters)) match {
      case Success(JObject(fields)) => fields.collect { case (_, JString(f)) if f.nonEmpty && !schema.hasAttribute(f) => f }
      case Success(_) => Nil
      case Failure(e) => throw new AnalyzeGeocodeInputDefaultFailure(e)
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
