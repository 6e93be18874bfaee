/*
 * Runs a batch geocoding job over an input feature layer and stores the geocoded result as the
 * output layer. The service URL is unwrapped from its JSON form when it has one, and locator
 * parameters are merged from the JSON and single-value inputs. The HTTP client's credentials
 * depend on whether and how the portal knows the service, and the client is handed with all other
 * inputs to a Geocoder. Per-record errors are collected by a never-failing accumulating error
 * mode, which a success callback checks for exhausted retries. Known geocoding exceptions become
 * matching client message exceptions, and any other throwable becomes the default batch failure.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.ags.{AgsHttpClient, PortalClient}
import com.esri.arcgis.gae.gp.{ClientMessages, JobEnvironment}
import com.esri.arcgis.gae.op.AccumulatingErrorMode
import com.esri.arcgis.gae.op.geocode._
import com.esri.arcgis.gae.rdd.FeatureRDD
import org.json4s._
import org.json4s.native.JsonMethods._
import com.esri.arcgis.st.geometry.SpatialReference
import com.esri.arcgis.st.op.OperatorErrorMode
import com.esri.arcgis.st.time._

import scala.util.control.NonFatal
import com.esri.arcgis.gae.l10n.LocalizableLogger

import scala.util.{Failure, Success, Try}

/**
  * GeocodeLocations translates descriptions of places to point locations through an online geocoding service.
  *
  * The geocodeServiceURL is the URL of an online REST geocoding service. It may be given either as a plain URL
  * or as a JSON object with a "url" field.
  */
object FnGeocodeLocations extends GAFunction {

  /**
   * Needed by every extract call here, for both GeocodeUrl and LocatorParameters.
   */
  implicit private val formats = org.json4s.DefaultFormats

  private val log = LocalizableLogger.forClass[FnGeocodeLocations.type]

  /**
   * Passed unchanged to Geocoder as its locator-calls-per-task argument.
   */
  private val numLocatorCallsPerTask = 4

  val name = "GeocodeLocations"

  val description = "Geocode Locations"

  val category = "Analysis"

  /**
   * JSON form of the service URL parameter, from which only the "url" field is read.
   */
  case class GeocodeUrl(url: String)

  val pInputLayer = InputParam[FeatureRDD]("inputLayer", "Input Layer", true)
  val pGeocodeServiceURL = InputParam[String]("geocodeServiceURL", "GeocodeServiceURL", true)
  val pGeocodeParameters = InputParam[String]("geocodeParameters", "Geocode Parameters", true)
  val pSourceCountry = InputParam[String]("sourceCountry", "Source Country")
  val pCategory = InputParam[String]("category", "Category")
  val pIncludeAttributes = InputParam[Boolean]("includeAttributes", "Include Attributes")
  val pLocatorParameters = InputParam[String]("locatorParameters", "Locator Parameters")
  val pOutputLayer= OutputParam[FeatureRDD]("output", "Output Layer")

  override val parameters = Seq(pInputLayer, pGeocodeServiceURL, pGeocodeParameters, pSourceCountry, pCategory, pIncludeAttributes, pLocatorParameters, pOutputLayer)

  override def execute(implicit ctx: GAFunctionContext, args: GAFunctionArgs): Unit = {
    val inputLayer = args.required(pInputLayer)

    // Get raw geocodeServiceURL string, handling JSON-wrapped value if necessary
    val geocodeServiceURL = Try(parse(args.required(pGeocodeServiceURL)).extract[GeocodeUrl]) match {
      case Success(jsonUrl) =>
        jsonUrl.url
      case Failure(_) =>
        args.required(pGeocodeServiceURL)
    }

    val geocodeParameters = args.required(pGeocodeParameters)
    val includeAllAttributes = args(pIncludeAttributes).getOrElse(false)

    // Values present in the locator parameters JSON take precedence over the separate country and
    // category arguments.
    val locatorParameters = getLocatorParameters(args(pSourceCountry), args(pCategory), args(pLocatorParameters))

    log.debug(s"Locator address = $geocodeServiceURL")
    val rdd = try {
      // Some means the portal knows this service, so an authenticated client is built; None gives
      // a client with no credentials.
      val httpClient = ctx.webgisContext.portal.getPrivateUrl(geocodeServiceURL) match {
        case Some(privateUrl) =>
          // Geocode service is known to this portal.
          // If geocode service is a proxy service, use portal's secret key, otherwise use a token.
          if (PortalClient.isPortalProxyUrl(ctx.webgisContext.portal.portalUrl, privateUrl)) {
            log.debug("Geocode service is a proxy service")
            AgsHttpClient.builder
              .token(ctx.webgisContext.portal.token)
              .header("serverKey", ctx.webgisContext.portal.portalSecretKey.orNull)
              .build()
          } else {
            log.debug("Geocode service is owned by the current portal")
            // A server token for the private URL, generated fresh on each run and requested for
            // two weeks.
            val newToken = ctx.webgisContext.portal.generateServerToken(privateUrl, 2.weeks)
            AgsHttpClient.builder.token(newToken).build()
          }
        case None =>
          // Geocode service is not owned by this portal.
          log.debug("Geocode service is not owned by the current portal")
          AgsHttpClient.builder.build()
      }

      // Output spatial reference precedence is the job's outSR, then its processSR, then WKID
      // 4326, so outSR is never None here.
      val outSR = JobEnvironment.getOption.flatMap { env =>
        env.outSR.orElse(env.processSR)
      }.orElse {
        Some(SpatialReference(4326))
      }
      // FailNever makes record-level errors collect in a Spark-backed accumulator instead of
      // aborting the job.
      val errorMode = AccumulatingErrorMode(ctx.gaContext.sparkContext, OperatorErrorMode.FailNever)
      // Registered before execute, so the check reads the errors gathered during the run and warns
      // only on a successful finish.
      ctx.onSuccess {
        if (errorMode.accumulatedErrors.exists(_.key == GeocodeClient.FailedWithRetryCode)) {
          ctx.warn(ClientMessages.CORRUPTED_RECORDS)
        }
      }
      // Warn if not all fields matched or unmatched fields ignored
      val unmatchedFields = GeocodeUtil.getUnmatchedFields(geocodeParameters, inputLayer.featureSchema)
      if (unmatchedFields.nonEmpty) {
        ctx.warn(ClientMessages.PARTIAL_FIELD_MAPPING(unmatchedFields.mkString(",")))
      }
      val geocoder = new Geocoder(geocodeServiceURL, geocodeParameters, inputLayer, httpClient, includeAllAttributes,
        numLocatorCallsPerTask, locatorParameters, outSR, errorMode)
      // Warn if source country is not supported
      locatorParameters.sourceCountry.filterNot(geocoder.supportsSourceCountry).foreach { notSupported =>
        ctx.warn(ClientMessages.SOURCE_COUNTRY_NOT_SUPPORTED(notSupported))
      }
      // The resulting RDD becomes the value of the try expression.
      geocoder.execute()
    } catch {
      // Each known geocoding exception is rethrown as its client message, passing along the
      // underlying cause where one exists.
      case oops: AnalyzeGeocodeInputDefaultFailure =>
        throw ClientMessages.ANALYZE_GEOCODE_INPUT_DEFAULT_FAILURE.asException(oops.cause)
      case oops: InvalidLocator =>
        throw ClientMessages.INVALID_LOCATOR(oops.locator_url).asException(oops.cause)
      case oops: DuplicateFields =>
        throw ClientMessages.DUPLICATE_FIELDS(oops.field).asException()
      case oops: BatchGeoCodeDefaultFailure =>
        throw ClientMessages.BATCH_GEOCODE_DEFAULT_FAILURE.asException(oops.cause)
      case oops: FieldsNotExist =>
        throw ClientMessages.FIELDS_NOT_EXIST.asException()
      case oops: NoMatchesReturned =>
        throw ClientMessages.NO_MATCHES_RETURNED.asException()
      case oops: LocatorFieldNotSupported =>
        throw ClientMessages.LOCATOR_FIELD_NOT_SUPPORTED.asException()
      case oops: AddressLocatorConnectionError =>
        throw ClientMessages.ADDRESS_LOCATOR_CONNECTION_ERROR.asException(oops.cause)
      // Both connection error types map to the same client message.
      case oops: AddressLocatorConnectionErrorToHandle =>
        throw ClientMessages.ADDRESS_LOCATOR_CONNECTION_ERROR.asException(oops.cause)
      case oops: BlockedWorldGeocodeService =>
        throw ClientMessages.BLOCKED_WORLD_GEOCODE_SERVICE.asException()
      case oops: PartialFieldMappingWarning =>
        throw ClientMessages.PARTIAL_FIELD_MAPPING(oops.fields).asException()
      case oops: GenericCertificateError =>
        throw ClientMessages.GENERIC_CERTIFICATE_ERROR.asException(oops.cause)
      // Catch-all, so any other throwable from the try block surfaces as the default batch failure
      // wrapping the original.
      case oops: Throwable =>
        throw ClientMessages.BATCH_GEOCODE_DEFAULT_FAILURE.asException(oops)
    }

    // Reached only when the try block returned without throwing.
    args.update(pOutputLayer, rdd)
  }

  /**
    * Gets locator parameters from the specified inputs. If locatorParametersJsonString is specified,
    * this method prefers defined values from that JSON object. Otherwise the single source/category
    * parameters are used if specified.
 *
    * @param sourceCountry Source country argument
    * @param category Category argument
    * @param locatorParametersJsonString JSON string argument
    */
  private def getLocatorParameters(sourceCountry: Option[String], category: Option[String], locatorParametersJsonString: Option[String]): LocatorParameters = {
    // Malformed JSON, or JSON that cannot be extracted as LocatorParameters, is reported as an
    // invalid locatorParameters parameter.
    val paramsFromJson: LocatorParameters = locatorParametersJsonString match {
      case Some(jsonString) =>
        try {
          parse(jsonString).extract[LocatorParameters]
        } catch {
          case NonFatal(e) =>
            throw ClientMessages.INVALID_PARAMETER(pLocatorParameters.name).asException(e)
        }
      // An empty LocatorParameters lets both single-value arguments fill in below.
      case None => LocatorParameters()
    }

    // For example, JSON {"sourceCountry":"US"} with category argument "Address" yields
    // sourceCountry US and category Address. locationType comes only from the JSON.
    LocatorParameters(
      paramsFromJson.sourceCountry.orElse(sourceCountry),
      paramsFromJson.category.orElse(category),
      paramsFromJson.locationType
    )
  }
}
