/*
 * Geocodes one address table through the site's geocode service, reached at URLs built from
 * SiteConfig. The service is reached directly on the server, through the portal's server path, and
 * anonymously as a JSON object with a url. geocode adds the fixed field mapping and any extra
 * values. The failure tests check the ERROR lines picked out by errors, and the WARNING lines of a
 * run that still succeeds.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.discovery.util.SiteConfig
import com.esri.arcgis.gae.gp.GPRun._
import org.json4s._
import org.junit.Assert._
import org.junit.Test

/** A table of addresses geocoded by the site's geocode service, reached in each of its three ways. */
class GeocodeLocationsTest {

  private val site = SiteConfig.json
  /**
   * The service path is shared by all three URLs. Only the host part differs.
   */
  private val service = s"/rest/services/${SiteConfig.string(site \ "geocodeService", "name")}/GeocodeServer"
  private val owned = SiteConfig.string(site \ "server", "url") + service
  private val proxied = SiteConfig.string(site \ "portal", "url") + "/sharing/servers/" +
    SiteConfig.string(site \ "server", "id") + service
  private val anonymous = SiteConfig.string(site \ "geocodeService", "anonymousUrl") + service

  /**
   * Each locator field, such as Address, is mapped to a column of the table, such as street.
   */
  private val mapping = """{"Address": "street", "City": "city", "Region": "state", "Postal": "zip"}"""

  private def geocode(url: String, values: (String, String)*): (Int, Seq[String]) =
    tools("GeocodeLocations", Seq("inputLayer" -> file("geocode_addresses.json"), "geocodeServiceURL" -> url,
      "geocodeParameters" -> mapping) ++ values: _*)

  private def errors(lines: Seq[String]): Seq[String] = lines.filter(_.startsWith("ERROR"))

  @Test def reachesAnOwnedAProxiedAndAnAnonymousService(): Unit = {
    // The server needs a token, the portal's proxy its secret key, the anonymous service nothing.
    for (url <- Seq(owned, proxied, s"""{"url": "$anonymous"}""")) {
      // The anonymous service is passed as a JSON object with a url key rather than as a bare URL.
      // The void data store context is sent with every form.
      val (code, lines) = geocode(url, "context" -> """{"dataStore":"void"}""")
      assertEquals(url, 0, code)
      assertTrue(url, lines.exists(_.contains("Feature count: 5.")))
    }
  }

  @Test def reportsAServiceThatDoesNotAnswerOrIsNoLocator(): Unit = {
    // Port 1 on the loopback address is expected to refuse the connection, which yields the
    // connection-failed error.
    val (silent, silentLines) = geocode("http://127.0.0.1:1" + service)
    assertNotEquals(0, silent)
    assertTrue(errors(silentLines).exists(_.contains("The connection to the locator failed.")))
    // Appending None to the service name gives a path the tests expect to be no locator. The
    // message quotes that URL.
    val none = owned.replace("/GeocodeServer", "None/GeocodeServer")
    val (invalid, invalidLines) = geocode(none)
    assertNotEquals(0, invalid)
    assertTrue(errors(invalidLines).exists(_.contains(s"The locator $none is not valid.")))
  }

  @Test def checksTheFieldMappingAndTheSourceCountry(): Unit = {
    val void = "context" -> """{"dataStore":"void"}"""
    // A mapping whose only key is Street is rejected outright.
    val (unsupported, unsupportedLines) = tools("GeocodeLocations", "inputLayer" -> file("geocode_addresses.json"),
      "geocodeServiceURL" -> anonymous, "geocodeParameters" -> """{"Street": "street"}""", void)
    assertNotEquals(0, unsupported)
    assertTrue(errors(unsupportedLines).exists(_.contains("A field of the locator is not supported.")))
    val (partial, partialLines) = tools("GeocodeLocations", "inputLayer" -> file("geocode_addresses.json"),
      "geocodeServiceURL" -> anonymous, "geocodeParameters" -> """{"Address": "street", "City": "town"}""",
      "sourceCountry" -> "FR", void)
    // An unmapped town field and an unsupported country only warn. The run still exits 0.
    assertEquals(0, partial)
    assertTrue(partialLines.exists(l => l.startsWith("WARNING") && l.contains("These fields could not be mapped: town.")))
    assertTrue(partialLines.exists(l => l.startsWith("WARNING") && l.contains("The source country FR is not supported.")))
  }
}
