/*
 * Wraps RestUtil calls to a server admin endpoint so each request carries the same token, referrer
 * and optional trust-key header. The three post helpers differ only in the call or the response
 * handler, and each unwraps the Try, rethrowing any failure to the caller.
 */
package com.esri.arcgis.gae.ags

import com.esri.arcgis.gae.ags.TrustedServerClient.ServerAdminInfo
import com.esri.arcgis.gae.ags.RestUtil.{PostEntity}
import com.esri.arcgis.gae.ags.RestUtil.ResponseHandler._
import org.json4s._
import scala.util.{Failure, Success}

abstract class BaseTrustedServerRestClient(val adminUrl: String, val token: Option[String], val referrer: Option[String],
                                           val serverID: String, webgisServerTrustKey: Option[String]) {

  implicit val formats = DefaultFormats

  /**
   * Fetched on first access from the info endpoint; because it is lazy, a failed request or
   * extraction throws and is attempted again on the next access.
   */
  lazy val serverAdminInfo: ServerAdminInfo = post(s"$adminUrl/info").extract[ServerAdminInfo]

  /**
   * Holds one entry when the trust key is set, otherwise an empty map, so no header is sent.
   */
  private val requestHeaders = Seq(webgisServerTrustKey.map("webgisServerTrustKey" -> _)).flatten.toMap

  private[ags] def post(restUrl: String, postParams: Map[String, String] = Map.empty): JValue = {
    RestUtil.post(restUrl, token, referrer, postParams, requestHeaders, false)(jsonResponseHandler) match {
      case Success(x) => x
      case Failure(e) => throw e
    }
  }

  private[ags] def postString(restUrl: String, postParams: Map[String, String] = Map.empty): String = {
    RestUtil.post(restUrl, token, referrer, postParams, requestHeaders, false)(stringResponseHandler) match {
      case Success(x) => x
      case Failure(e) => throw e
    }
  }

  /**
   * Sends prebuilt entities through RestUtil.call instead of form params.
   */
  private[ags] def postRaw(restUrl: String, entities: Seq[PostEntity] = Nil): JValue = {
    RestUtil.call(restUrl, "POST", token, referrer, entities, requestHeaders, false)(jsonResponseHandler) match {
      case Success(x) => x
      case Failure(e) => throw e
    }
  }
}
