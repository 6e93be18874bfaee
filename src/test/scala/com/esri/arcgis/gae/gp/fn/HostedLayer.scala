package com.esri.arcgis.gae.gp.fn

import java.net.{URL, URLEncoder}

import com.esri.arcgis.discovery.util.SiteConfig
import org.json4s._
import org.json4s.jackson.JsonMethods.parse

import scala.io.Source

/** Reads a hosted layer back through the REST stand-in, with a token of the site's user. */
object HostedLayer {

  private def get(url: String): JValue = {
    val source = Source.fromURL(new URL(url), "UTF-8")
    try parse(source.mkString) finally source.close()
  }

  private def token(layerUrl: String): String = {
    val user = SiteConfig.json \ "portal" \ "user"
    val portal = layerUrl.substring(0, layerUrl.indexOf("/server/")) + "/portal"
    def enc(s: String) = URLEncoder.encode(s, "UTF-8")
    get(s"$portal/sharing/generateToken?f=json&username=${enc(SiteConfig.string(user, "username"))}" +
      s"&password=${enc(SiteConfig.string(user, "password"))}") \ "token" match {
      case JString(t) => t
      case other => throw new IllegalStateException(s"no token: $other")
    }
  }

  /** The layer's definition. */
  def definition(layerUrl: String): JValue = get(s"$layerUrl?f=json&token=${token(layerUrl)}")

  /** The layer's features (attributes and geometry). */
  def features(layerUrl: String): Seq[JValue] =
    (get(s"$layerUrl/query?where=1%3D1&outFields=*&f=json&token=${token(layerUrl)}") \ "features").children
}
