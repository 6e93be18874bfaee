// Stand-in for the analytics engine's feature service layer URL (com.esri.arcgis.gae.io.fsvc).
package com.esri.arcgis.gae.io.fsvc

import java.net.{URI, URLDecoder}

import com.esri.arcgis.gae.io.sql.{FieldFilter, QueryFilter, WhereClause}

/**
 * A service layer URL, `<server>/rest/services/<service name>/<service type>/<layer id>[?query]`,
 * e.g. `https://host/server/rest/services/Hosted/trips/FeatureServer/0?where=speed>10`.
 */
case class ServiceLayerURL(server: String, serviceName: String, serviceType: String, layerId: String,
                           query: Map[String, String]) {

  /** The filter the URL's `where` and `outFields` query parameters ask for. */
  def queryFilter: QueryFilter = QueryFilter(
    fieldFilter = query.get("outFields").map(FieldFilter(_)).getOrElse(FieldFilter.all),
    whereClause = query.get("where").filter(_.trim.nonEmpty).map(WhereClause(_).get))
}

object ServiceLayerURL {

  private val Pattern = """(?i)^(.*?)/rest/services/(.+)/([A-Za-z]+Server)/(\d+)/?(?:\?(.*))?$""".r

  private def parse(url: String): Option[ServiceLayerURL] = Option(url).map(_.trim).collect {
    case Pattern(server, serviceName, serviceType, layerId, query) =>
      val params = Option(query).toSeq.flatMap(_.split("&")).filter(_.nonEmpty).map { p =>
        val (k, v) = p.span(_ != '=')
        URLDecoder.decode(k, "UTF-8") -> URLDecoder.decode(v.drop(1), "UTF-8")
      }.toMap
      ServiceLayerURL(server, serviceName, serviceType, layerId, params)
  }

  /** Parses `url`; throws IllegalArgumentException when it is no service layer URL. */
  def apply(url: String): ServiceLayerURL =
    parse(url).getOrElse(throw new IllegalArgumentException(s"Not a service layer URL: $url"))

  /** `(server, serviceName, serviceType, layerId)` of a service layer URL. */
  def unapply(url: String): Option[(String, String, String, String)] =
    parse(url).map(u => (u.server, u.serviceName, u.serviceType, u.layerId))

  def unapply(uri: URI): Option[(String, String, String, String)] =
    if (uri == null) None else unapply(uri.toString)
}
