package com.esri.arcgis.gae.gp.fn

import java.net.URL

import com.esri.arcgis.host.GPServer
import org.json4s._
import org.json4s.jackson.JsonMethods.parse

import scala.io.Source

/** Reads a hosted layer back through the REST stand-in, with a token of the site's user. */
object HostedLayer {

  private def get(url: String): JValue = {
    val source = Source.fromURL(new URL(url), "UTF-8")
    try parse(source.mkString) finally source.close()
  }

  /** The layer's definition. */
  def definition(layerUrl: String): JValue = get(s"$layerUrl?f=json&token=${GPServer.portalToken()}")

  /** The layer's features (attributes and geometry). */
  def features(layerUrl: String): Seq[JValue] =
    (get(s"$layerUrl/query?where=1%3D1&outFields=*&f=json&token=${GPServer.portalToken()}") \ "features").children
}
