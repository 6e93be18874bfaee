/*
 * Turns the first geoprocessing value of a feature input into a FeatureRDD paired with its source
 * layer URL, or None when the record set is empty. A record set that references a URL is read
 * through a layer input handler chosen from the URI. That read uses one query filter built from
 * the token, referrer, field list, where clause and the request's output extent. A record set
 * passed by value is converted directly and carries no URL.
 */
package com.esri.arcgis.gae.gp.adapt.param

import com.esri.arcgis.geodatabase.{IQueryFilter, IRecordSet, IGPValue}
import com.esri.arcgis.geoprocessing.{GPRecordSetType, GPFeatureRecordSetLayer, GPRecordSet}

import scala.util.{Failure, Success}
import com.esri.arcgis.gae.io.sql.{WhereClause, FieldFilter, QueryFilter}
import com.esri.arcgis.st.MissingFieldsException
import java.net.URI
import com.esri.arcgis.gae.ags.layer.input.{LayerInputOptions, GPLayerInputHandler}
import com.esri.arcgis.gae.ags.UnsupportedLayerURI
import com.esri.arcgis.gae.gp.util.RecordSetLayerHelper
import com.esri.arcgis.gae.gp.{GPAdapterContext, InternalMessages, ClientMessages}
import com.esri.arcgis.gae.l10n.LocalizableLogger
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.gae.gp.fn.{Domain, FeatureRDDWithURL, GPType}

/**
  * Converts GP values to type (FeatureRDD, sourceResourceURL).
  * sourceResourceURL may be empty.
  * For example, sourceResourceURL is empty when the record set is passed by value.
  * FeatureRDD could be either spatial or attribute data.
  */
class RichFeatureRDDInputConverter extends GPInputValueConverter[FeatureRDDWithURL] {

  /**
   * This structural type lets GPRecordSet and GPFeatureRecordSetLayer share one code path, with
   * its methods called reflectively on whichever arrives.
   */
  private type GPRecordSetLike = {
    def isEmpty(): Boolean
    def getLayerURL(url: Array[String], token: Array[String], referrer: Array[String]): Unit
    def getFilter(): IQueryFilter
    def isURLBased(): Boolean
    def getRecordSet(): IRecordSet
  }

  private val log = LocalizableLogger.forClass[RichFeatureRDDInputConverter]

  override def createGPTypes(domains: Seq[Domain[FeatureRDDWithURL]]): Seq[GPType] = Seq(
    GPType(new GPRecordSetType, new GPRecordSet)
  )

  /**
   * Never returns None: it throws UnsupportedLayerURI when no handler accepts the URI, and
   * otherwise yields Some or rethrows the read failure. A MissingFieldsException is rethrown as a
   * client message that names the fields.
   */
  private def readUrl(ctx: GPAdapterContext, url: String, options: LayerInputOptions): Option[FeatureRDD] = {
    val uri = new URI(url)
    val webgis = ctx.webgisContext
    val inputHandler = GPLayerInputHandler(uri, webgis, options) getOrElse {
      throw new UnsupportedLayerURI(url)
    }
    log.debug("Using input handler: "+inputHandler.getClass.getSimpleName)
    val ga = ctx.gaContextProvider.getContext
    inputHandler.read(ga) match {
      case Success(rdd) =>
        Some(rdd)
      case Failure(e) => e match {
        case f: MissingFieldsException =>
          throw ClientMessages.FIELDS_NOT_IN_DATASET(f.fields).asException
        case t: Throwable =>
          throw t
      }
    }
  }

  override def read(ctx: GPAdapterContext, gpValues: Seq[IGPValue]): Option[FeatureRDDWithURL] = {
    // Only the first value is examined, and an empty gpValues makes head throw.
    val gpRecordSetLike: GPRecordSetLike = gpValues.head match {
      case grs: GPRecordSet => grs
      case grl: GPFeatureRecordSetLayer => grl
      case v =>
        throw InternalMessages.GP_INTERNAL_ERROR(s"Got unexpected type '${v.getClass}' for feature input").asException
    }
    if (gpRecordSetLike.isEmpty) None
    else if (gpRecordSetLike.isURLBased) {
      // Each name gets its own one-element array, which getLayerURL fills as an out parameter.
      val refUrl, refToken, refReferrer = new Array[String](1)
      gpRecordSetLike.getLayerURL(refUrl, refToken, refReferrer)
      // A null or empty token or referrer becomes None, so "" counts as absent.
      val optToken = Option(refToken.head).filter(_.nonEmpty)
      val optReferrer = Option(refReferrer.head).filter(_.nonEmpty)
      val aoQueryFilter = Option(gpRecordSetLike.getFilter)
      // With no filter on the record set, all fields are projected.
      val optFieldProjection = aoQueryFilter map {
        qf =>
          FieldFilter(qf.getSubFields)
      } getOrElse FieldFilter.all
      val optWhereClause = aoQueryFilter flatMap {
        qf =>
          val whereClause = qf.getWhereClause
          // A null or empty clause means no filter, but a non-empty clause that fails to parse
          // stops the read with INVALID_SQL.
          if ((whereClause ne null) && whereClause.nonEmpty) {
            WhereClause(whereClause) match {
              case Success(wc) => Some(wc)
              case _ =>
                throw ClientMessages.INVALID_SQL.asException
            }
          } else None
      }
      // The extent comes from the request context, not from the record set's own filter.
      val optOutputExtent = ctx.parameters.context.extent
      val queryFilter = QueryFilter(optFieldProjection, optWhereClause, optOutputExtent)
      log.debug("Client supplied query filter: " + queryFilter.debugString)
      val options = LayerInputOptions(optToken, optReferrer, Some(queryFilter))
      ctx.messages.info("Using URL based GPRecordSet param: " + refUrl(0))
      readUrl(ctx, refUrl(0), options) map {
        frdd => FeatureRDDWithURL(frdd, Some(refUrl(0)))
      }
    }
    else {
      // FeatureSet passed by value
      ctx.messages.info("Using GPRecordSet by value")
      val ga = ctx.gaContextProvider.getContext
      // The URL is None because the features arrived inline rather than from a layer.
      Some(FeatureRDDWithURL(new RecordSetLayerHelper(gpRecordSetLike.getRecordSet).makeFeatureRDD(ga), None))
    }
  }

}
