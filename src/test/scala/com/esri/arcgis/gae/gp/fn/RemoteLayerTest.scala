package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.discovery.util.SiteConfig
import com.esri.arcgis.gae.gp.GPRun._
import org.json4s._
import org.json4s.jackson.JsonMethods.parse
import org.junit.Assert._
import org.junit.Test

/**
 * Input from a feature service of another server: the site's remote service `Stations` (five points
 * in 3857: `name`, `kind`, `visitors` 120, 80, 300, 150 and null; two features a page), read through
 * its paged `query` with the layer's filter.
 */
class RemoteLayerTest {

  private val stations = SiteConfig.string(SiteConfig.json \ "remoteServices", "url") + "/rest/services/Stations/FeatureServer/0"

  private def layer(filter: String) = s"""{"url": "$stations", "filter": "$filter"}"""

  @Test def describesARemoteLayerReadInPagesAndFiltered(): Unit = {
    val (code, lines) = tools("DescribeDataset", "inputLayer" -> layer("visitors > 100"))
    assertEquals(0, code)
    assertEquals(JInt(3), parse(output(lines, "output")) \ "recordCount")
  }

  @Test def reportsAFilterOnAFieldTheLayerLacksAsInvalidSql(): Unit = {
    val (code, lines) = tools("DescribeDataset", "inputLayer" -> layer("visits > 100"))
    assertNotEquals(0, code)
    assertTrue(lines.exists(l => l.startsWith("ERROR") && l.contains("The SQL expression is not valid.")))
  }
}
