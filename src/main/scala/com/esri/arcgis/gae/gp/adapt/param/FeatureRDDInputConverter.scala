/*
 * Turns a geoprocessing record-set parameter into a FeatureRDD and declares which GP parameter
 * types can carry it. createGPTypes offers a feature record-set layer limited to the requested
 * geometry types when a GeometryTypeDomain is given, and a plain record set otherwise. read takes
 * the first value and goes one of two ways. A URL-based record set becomes a query filter plus
 * credentials, which readUrl hands to a layer input handler. A by-value record set is converted
 * directly.
 */
package com.esri.arcgis.gae.gp.adapt.param

import java.net.URI

import com.esri.arcgis.gae.ags.{UnsupportedLayerURI, WebGISContext}
import com.esri.arcgis.gae.ags.layer.input.{GPLayerInputHandler, LayerInputOptions}
import com.esri.arcgis.gae.gp.fn.{Domain, GPType, GeometryTypeDomain}
import com.esri.arcgis.gae.gp.{ClientMessages, GPAdapterContext, InternalMessages}
import com.esri.arcgis.gae.io.sql.{FieldFilter, QueryFilter, WhereClause}
import com.esri.arcgis.gae.l10n.LocalizableLogger
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.gae.gp.util.RecordSetLayerHelper
import com.esri.arcgis.geodatabase._
import com.esri.arcgis.geoprocessing._
import com.esri.arcgis.st.MissingFieldsException
import com.esri.arcgis.st.geometry.GeometryType

import scala.util.{Failure, Success}

class FeatureRDDInputConverter extends GPInputValueConverter[FeatureRDD] {
  /**
   * Structural type so both record-set classes share one code path; calls go through reflection.
   */
  private type GPRecordSetLike = {
    def isEmpty(): Boolean
    def getLayerURL(url: Array[String], token: Array[String], referrer: Array[String]): Unit
    def getFilter(): IQueryFilter
    def isURLBased(): Boolean
    def getRecordSet(): IRecordSet
  }
  private val log = LocalizableLogger.forClass[FeatureRDDInputConverter]
  override def createGPTypes(domains: Seq[Domain[FeatureRDD]]): Seq[GPType] = {
    // Only the first GeometryTypeDomain counts; any later ones are ignored.
    domains.collectFirst({case gat: GeometryTypeDomain => gat}) match {
      case Some(geometryTypeDomain) =>
        val domain = new GPFeatureClassDomain
        domain.addFeatureType(esriFeatureType.esriFTSimple)
        domain.addPortalItemType(0)
        // Each requested geometry type is added as its ordinal, so an empty type list adds no
        // geometry types.
        geometryTypeDomain.types.foreach(t =>
          domain.addType(GeometryType.toEsriTypeOrdinal(t))
        )
        Seq(new GPType(new GPFeatureRecordSetLayerType, new GPFeatureRecordSetLayer, gpDomain = Some(domain)))
      case _ =>
        // With no geometry domain, the parameter is a plain record set with no domain attached.
        Seq(new GPType(new GPRecordSetType, new GPRecordSet))
    }
  }
  /**
   * Returns Some or throws, never None. An unrecognised URI raises UnsupportedLayerURI, a
   * MissingFieldsException becomes a client message naming the fields, and any other failure is
   * rethrown as is.
   */
  private def readUrl(ctx: GPAdapterContext, url: String, options: LayerInputOptions): Option[FeatureRDD] = {
    val uri = new URI(url)
    val webgis: WebGISContext = ctx.webgisContext
    GPLayerInputHandler(uri, webgis, options) match {
      case Some(inputHandler) =>
        log.debug(s"Using input handler: ${inputHandler.getClass.getSimpleName}")
        val ga = ctx.gaContextProvider.getContext
        inputHandler.read(ga) match {
          case Success(frdd) => Some(frdd)
          case Failure(e) => e match {
            case err: MissingFieldsException =>
              throw ClientMessages.FIELDS_NOT_IN_DATASET(err.fields).asException
            case _ => throw e
          }
        }
      case None => throw new UnsupportedLayerURI(url)
    }
  }
  // scalastyle:off cyclomatic.complexity
  override def read(ctx: GPAdapterContext, gpValues: Seq[IGPValue]): Option[FeatureRDD] = {
    // Only the head is read, so an empty gpValues throws. Both accepted classes are viewed through
    // the structural type.
    val recordSet: GPRecordSetLike = gpValues.head match {
      case v: GPFeatureRecordSetLayer => v
      case v: GPRecordSet => v
      case other => throw InternalMessages.GP_INTERNAL_ERROR(s"Got unexpected type '${other.getClass}' for feature input").asException
    }
    // An empty record set yields None before any URL or data is touched.
    if (recordSet.isEmpty) None
    else {
      if (recordSet.isURLBased) {
        // One-element arrays act as out-parameters that getLayerURL fills in.
        val refUrl: Array[String] = new Array(1)
        val refToken: Array[String] = new Array(1)
        val refReferrer: Array[String] = new Array(1)
        recordSet.getLayerURL(refUrl, refToken, refReferrer)
        // A null or empty token or referrer becomes None, so "" is never sent.
        val optToken = Option(refToken.head).filter(_.nonEmpty)
        val optReferrer = Option(refReferrer.head).filter(_.nonEmpty)
        val aoQueryFilter = Option(recordSet.getFilter)
        // With no filter on the record set, all fields are projected.
        val optFieldProjection = aoQueryFilter.map(qf => FieldFilter(qf.getSubFields)).getOrElse(FieldFilter.all)
        val optWhereClause = aoQueryFilter.flatMap(qf => {
          val whereClause = qf.getWhereClause
          // A null or empty where clause means no filter. Text that fails to parse is reported as
          // invalid SQL.
          if (whereClause != null && whereClause.nonEmpty) {
            WhereClause(whereClause) match {
              case Success(wc) => Some(wc)
              case Failure(_) =>
                throw ClientMessages.INVALID_SQL.asException
            }
          }
          else None
        })
        // The output extent comes from the request context, not from the record set.
        val optOutputExtent = ctx.parameters.context.extent
        val queryFilter = QueryFilter(optFieldProjection, optWhereClause, optOutputExtent)
        log.debug(s"Client supplied query filter: ${queryFilter.debugString}")
        val options = LayerInputOptions(optToken, optReferrer, queryFilter = Some(queryFilter))
        ctx.messages.info(s"Using URL based GPRecordSet param: ${refUrl(0)}")
        readUrl(ctx, refUrl.head, options)
      }
      else {
        ctx.messages.info("Using GPRecordSet by value")
        val ga = ctx.gaContextProvider.getContext
        // The by-value path ignores the subfields, the where clause and the request extent.
        Some(new RecordSetLayerHelper(recordSet.getRecordSet).makeFeatureRDD(ga))
      }
    }
  }
}
