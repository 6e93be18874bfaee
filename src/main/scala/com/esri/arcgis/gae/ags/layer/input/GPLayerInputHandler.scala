/*
 * Reads a GP input layer through a subclass-supplied reader, then optionally re-applies the
 * layer's query filter on the resulting RDD. When the inline-query setting is on, the steps run in
 * a fixed order: SQL where clause, then field selection, then extent intersection. The pushdown
 * filter widens the requested fields so the reader also returns the columns the where clause
 * needs. The companion object picks a handler by asking each factory, in precedence order, whether
 * it can consume a URI.
 */
package com.esri.arcgis.gae.ags.layer.input

/** A strategy to read input layers submitted to a GP service.
  *
  * @param options Options to specify how to read the input layer.
  */

import java.net.URI

import com.esri.arcgis.gae.GAContext
import com.esri.arcgis.gae.ags.{AGSConfig, Messages, WebGISContext}
import com.esri.arcgis.gae.gp.ClientMessages
import com.esri.arcgis.gae.io.sql.{QueryFilter, SomeFields}
import com.esri.arcgis.gae.l10n.LocalizableLogger
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.st.geometry.{Geometry, ImplicitGeometryOps, ImplicitMapGeometryOps}

import scala.util.{Failure, Success, Try}

abstract class GPLayerInputHandler(options: LayerInputOptions) {
  protected val log: LocalizableLogger = LocalizableLogger.forClass(this.getClass)

  /** Returns a reader to read the input layer.
    */
  protected def readInternal(ga: GAContext): Try[FeatureRDD]

  /** Returns an [[scala.util.Try]] of a feature RDD of the input layer.
    */
  final def read(ga: GAContext): Try[FeatureRDD] = Try {
    // A failed read is rethrown inside the outer Try, so read returns a Failure carrying the same
    // exception.
    readInternal(ga) match {
      case Success(rdd) =>
        val layerRDD = // apply the filters if enabled
          // The same setting governs pushDownSafeQueryFilter, so the filter is re-applied here
          // only when the reader was also given the widened field set.
          if (ga.configuration.getBoolean(AGSConfig.INPUT_LAYER_QUERY_INLINE_ENABLED, AGSConfig.INPUT_LAYER_QUERY_INLINE_ENABLED_DEFAULT)) {
             // SQL
            val q = for (qf <- options.queryFilter; wc <- qf.whereClause) yield wc
            val filtered = q match {
              case Some(wc) =>
                log.debug(s"Applying secondary SQL filter [${wc.sql}]")
                // The clause is compiled against the RDD's actual schema; any compile error
                // surfaces to the client as INVALID_SQL.
                Try(wc.createFilter(rdd.featureSchema)) match {
                  case Success(f) =>
                    f.filterRDD(rdd)
                  case Failure(e) =>
                    throw ClientMessages.INVALID_SQL.asException(e)
                }
              case None => rdd
            }
            // field filter
            val selected =
              // Selection runs after the SQL filter so fields that only the where clause
              // references can be dropped afterwards. Only SomeFields narrows the columns; any
              // other field filter keeps them all.
              options.queryFilter.
                map(_.fieldFilter).
                withFilter(_.isInstanceOf[SomeFields]).
                map(_.asInstanceOf[SomeFields].fields) match {
                case Some(fields) =>
                  filtered.select(fields: _*)
                case _ => filtered
              }
            // extent
            options.
              queryFilter.
              flatMap(_.filterExtent) match {
              case Some(extent) =>
                // Layers without a geometry field ignore the extent instead of failing.
                if (selected.featureSchema.geometry.isDefined) {
                  if (Geometry.isNullOrEmpty(extent.getGeometry)) {
                    throw ClientMessages.NULL_OR_EMPTY_PROCESS_EXTENT.asException()
                  }
                  // The extent is projected into the layer's spatial reference, with null passed
                  // when the layer has none, so the intersection compares like coordinates.
                  val extentProjected = extent.project(selected.featureSchema.sref.orNull).getGeometry
                  // An extent that was non-empty before projecting but is empty after it lies
                  // outside the layer's coordinate system bounds.
                  if (Geometry.isNullOrEmpty(extentProjected)) {
                    throw ClientMessages.PROCESS_EXTENT_OUT_OF_BOUNDS.asException()
                  }
                  log.debug(s"Applying secondary extent filter ${extentProjected.toEsriJson}")
                  selected.intersects(extentProjected)
                } else selected
              case _ => selected
            }
          } else {
             // no filtering
            log.debug("Input layer secondary query disabled")
            rdd
          }
        log.debug(s"Input layer has allocated ${layerRDD.partitions.length} read task(s)")
        log.debug(s"Input layer known upper bounds ("
          + s"countEstimate=${layerRDD.boundedCountEstimate.upperBound.getOrElse("N/A")},"
          + s"spatialExtent=${layerRDD.boundedSpatialExtent.upperBound.getOrElse("N/A")},"
          + s"temporalExtent=${layerRDD.boundedTemporalExtent.upperBound.getOrElse("N/A")})")
        layerRDD
      case Failure(e) => throw e
    }
  }

  /** Returns a safe query filter to pass down to the reader.
    */
  protected def pushDownSafeQueryFilter(ga: GAContext): Option[QueryFilter] = {
    if (ga.configuration.getBoolean(AGSConfig.INPUT_LAYER_QUERY_INLINE_ENABLED, AGSConfig.INPUT_LAYER_QUERY_INLINE_ENABLED_DEFAULT)) {
      // join where clause fields to field filter
      for (qf <- options.queryFilter) yield
        // For example, SomeFields(a) with the clause "b > 1" becomes a request for a and b; read
        // later narrows the result back to a.
        qf.whereClause.map(_.fieldReferences) match {
          case Some(fields) => qf.copy(qf.fieldFilter.withUnioned(fields))
          case _ => qf
        }
    } else {
      // use original
      options.queryFilter
    }
  }
}

object GPLayerInputHandler {
  private val log = LocalizableLogger.forClass[GPLayerInputHandler]()
  /** Handlers in order of precedence. */
  private val handlers: Seq[GPLayerInputHandlerFactory] =
    Seq(
      ShortCircuitFSLayerInputHandler,
      HostedFSLayerInputHandler,
      RemoteFSLayerInputHandler,
      ManifestDataStoreLayerInputHandler
    )

  /** Returns an option of a handler that can consume the URI.
    */
  def apply(uri: URI, webgis: WebGISContext, options: LayerInputOptions = LayerInputOptions(), ignore: Seq[GPLayerInputHandler] = Nil): Option[GPLayerInputHandler] = {
    // Factories are tried in list order and the first defined handler wins.
    handlers.
      map { handlerFactory =>
        Try(handlerFactory.tryGet(uri, options, webgis)) match {
          case Success(h) => h
          // A factory that throws is logged and treated as unable to handle the URI, so the
          // remaining factories still get a chance.
          case Failure(e) =>
            log.warn(Messages.AGS_INTERNAL_ERROR(s"${handlerFactory.getClass.getSimpleName}.tryGet threw unhandled exception").asException(e))
            None
        }
      }.
      find(_.isDefined).getOrElse(None)
  }
}
