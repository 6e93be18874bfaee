/*
 * Runs GenerateManifest and ValidateDataStore from the management toolbox, and DescribeDataset,
 * against the site's registered file shares. It checks the manifests and descriptions they produce
 * and the errors for an unknown or a missing item. Results come from the printed output
 * parameters, and the manifest from the file whose path is printed. The companion object builds
 * catalog-URL layer values that other test classes reuse.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.gp.GPRun
import com.esri.arcgis.gae.gp.GPRun._
import org.json4s._
import org.json4s.jackson.JsonMethods.parse
import org.junit.Assert._
import org.junit.Test

/**
 * Big data file shares of the site (stubs/site/site.json): `bdfs01` and `bdfs02`, the folder
 * src/test/resources/bdfs (`trips`: 20 points as longitude/latitude columns with a date-time
 * column; `zones`: 3 polygons, a shapefile; `incidents`: 322 points as Web Mercator x/y columns
 * with a date-time column), registered with a manifest of `trips` and `zones` (`bdfs02`: of
 * `trips` and `incidents`); `bdfs03` the same folder as an Amazon cloud store.
 */
class BigDataFileShareTest {

  /**
   * Runs a tool of the GeoAnalyticsManagement toolbox, not of the analysis toolbox that tools
   * uses.
   */
  private def manage(tool: String, values: (String, String)*): (Int, Seq[String]) =
    GPRun("GeoAnalyticsManagement", tool, values: _*)

  /**
   * The manifest output parameter holds a file path, and the file is read as UTF-8 and parsed as
   * JSON.
   */
  private def manifestFile(lines: Seq[String]): JValue =
    parse(scala.io.Source.fromFile(output(lines, "manifest"), "UTF-8").mkString)

  /**
   * Takes the first entry of the datasets array with the given name, or JNothing when none
   * matches, so later lookups also give JNothing and the assertions fail instead of throwing.
   */
  private def dataset(manifest: JValue, name: String): JValue =
    (manifest \ "datasets").children.find(_ \ "name" == JString(name)).getOrElse(JNothing)

  /**
   * values.toString turns a JSON string name into plain text without quotes.
   */
  private def names(json: JValue): List[String] = json.children.map(f => (f \ "name").values.toString)

  /**
   * Each count is destructured as JInt, so a missing or non-integer count throws a MatchError and
   * fails the test.
   */
  private def generateResult(lines: Seq[String]): (BigInt, BigInt, BigInt) = {
    val result = parse(output(lines, "resultInfo")) \ "generateResult"
    val JInt(skipped) = result \ "skipped"
    val JInt(succeeded) = result \ "succeeded"
    val JInt(failed) = result \ "failed"
    (skipped, succeeded, failed)
  }

  @Test def generatesTheManifestOfAFileShare(): Unit = {
    val (code, lines) = manage("GenerateManifest", "dataStoreItemId" -> "bdfs01", "action" -> "GenerateOverwrite",
      "updateDataItem" -> "true")
    assertEquals(0, code)
    // GenerateOverwrite generates all three datasets of the folder again: 0 skipped, 3 succeeded,
    // 0 failed.
    assertEquals((0, 3, 0), generateResult(lines))
    assertTrue(lines.contains("Updating data item manifest"))
    assertFalse(lines.exists(_.startsWith("WARNING")))
    val manifest = manifestFile(lines)
    val trips = dataset(manifest, "trips")
    assertEquals(JString("delimited"), trips \ "format" \ "type")
    assertEquals(JBool(true), trips \ "format" \ "hasHeaderRow")
    assertEquals(List("track_id", "longitude", "latitude", "datetime", "speed"), names(trips \ "schema" \ "fields"))
    // Index 1 is the longitude column, so the coordinate columns are typed as doubles.
    assertEquals(JString("esriFieldTypeDouble"), (trips \ "schema" \ "fields")(1) \ "type")
    assertEquals(JString("esriGeometryPoint"), trips \ "geometry" \ "geometryType")
    assertEquals(List("longitude", "latitude"), names(trips \ "geometry" \ "fields"))
    assertEquals(JString("instant"), trips \ "time" \ "timeType")
    // The formats array is compared whole, so an extra inferred pattern also fails.
    assertEquals(JArray(List(JString("yyyy-MM-dd HH:mm:ss"))), (trips \ "time" \ "fields")(0) \ "formats")
    val zones = dataset(manifest, "zones")
    assertEquals(JString("shapefile"), zones \ "format" \ "type")
    assertEquals(List("zone_id", "name"), names(zones \ "schema" \ "fields"))
    assertEquals(JString("esriGeometryPolygon"), zones \ "geometry" \ "geometryType")
    assertEquals(JInt(4326), zones \ "geometry" \ "spatialReference" \ "wkid")
    // JNothing means the time key is absent from the shapefile's entry, not that it is null.
    assertEquals(JNothing, zones \ "time")
  }

  @Test def updatesAManifestWithTheNewDatasetsOnly(): Unit = {
    val (code, lines) = manage("GenerateManifest", "dataStoreItemId" -> "bdfs02", "action" -> "GenerateUpdate")
    assertEquals(0, code)
    // The bdfs02 manifest already lists trips and incidents, so GenerateUpdate skips those two and
    // adds only zones: (2, 1, 0).
    assertEquals((2, 1, 0), generateResult(lines))
    assertEquals(List("incidents", "trips", "zones"), names(manifestFile(lines) \ "datasets").sorted)
  }

  @Test def generatesTheManifestOfACloudStore(): Unit = {
    val (code, lines) = manage("GenerateManifest", "dataStoreItemId" -> "bdfs03", "action" -> "GenerateOverwrite")
    assertEquals(0, code)
    assertEquals((0, 3, 0), generateResult(lines))
    // The cloud store points at the same folder, so it finds the same three datasets.
    assertEquals(List("incidents", "trips", "zones"), names(manifestFile(lines) \ "datasets").sorted)
  }

  @Test def validatesAFileShareByIdAndByJson(): Unit = {
    def status(lines: Seq[String]) = parse(output(lines, "validationResult"))
    val (byId, byIdLines) = manage("ValidateDataStore", "dataStoreItemId" -> "bdfs01")
    assertEquals(0, byId)
    assertEquals(JString("success"), status(byIdLines) \ "status")
    def item(folder: String) = compactItem(folder)
    // The item JSON points at the test resources folder itself, so validating by JSON reaches the
    // same files as bdfs01 does by id.
    val (byJson, byJsonLines) = manage("ValidateDataStore", "dataStoreItemJson" -> item(getClass.getResource("/bdfs").getPath))
    assertEquals(0, byJson)
    assertEquals(JString("success"), status(byJsonLines) \ "status")
    val (missing, missingLines) = manage("ValidateDataStore", "dataStoreItemJson" -> item("/no/such/folder"))
    // A missing folder does not fail the tool: the exit code stays 0, and the validation result
    // carries an error status with messages.
    assertEquals(0, missing)
    val result = status(missingLines)
    assertEquals(JString("error"), result \ "status")
    assertTrue((result \ "messages").children.nonEmpty)
  }

  /**
   * The connection string is JSON text nested as a string value, and compact renders the whole
   * item on one line for the parameter.
   */
  private def compactItem(folder: String): String = org.json4s.jackson.JsonMethods.compact(JObject(
    "id" -> JString("share"), "path" -> JString("/bigDataFileShares/share"), "type" -> JString("bigDataFileShare"),
    "info" -> JObject("connectionType" -> JString("fileShare"),
      "connectionString" -> JString(s"""{"path": "$folder"}"""))))

  @Test def describesDatasetsReadByTheirCatalogUrl(): Unit = {
    // The layer value is the dataset's catalog URL, so DescribeDataset reads the file share
    // through the catalog service.
    val (code, lines) = tools("DescribeDataset", "inputLayer" -> BigDataFileShareTest.layer("bdfs01", "trips"))
    assertEquals(0, code)
    val trips = parse(output(lines, "output"))
    assertEquals(JInt(20), trips \ "recordCount")
    assertEquals(JString("Point"), trips \ "geometry" \ "geometryType")
    assertEquals(JInt(20), trips \ "geometry" \ "countNonEmpty")
    assertEquals(JDouble(-117.2), trips \ "geometry" \ "spatialExtent" \ "xmin")
    assertEquals(JString("Instant"), trips \ "time" \ "timeType")
    assertEquals(JInt(20), trips \ "time" \ "countNonEmpty")
    // 2020-01-01 08:00:00 and 09:35:00 UTC
    assertEquals(JInt(1577865600000L), trips \ "time" \ "temporalExtent" \ "start")
    // The end is 5,700,000 ms after the start, which is 95 minutes.
    assertEquals(JInt(1577871300000L), trips \ "time" \ "temporalExtent" \ "end")
    val (zonesCode, zonesLines) = tools("DescribeDataset", "inputLayer" -> BigDataFileShareTest.layer("bdfs01", "zones"))
    assertEquals(0, zonesCode)
    val zones = parse(output(zonesLines, "output"))
    assertEquals(JInt(3), zones \ "recordCount")
    assertEquals(JString("Polygon"), zones \ "geometry" \ "geometryType")
    assertEquals(JDouble(34.15), zones \ "geometry" \ "spatialExtent" \ "ymax")
  }

  @Test def reportsAnUnknownItemAndAMissingItem(): Unit = {
    val (unknown, unknownLines) = manage("GenerateManifest", "dataStoreItemId" -> "none", "action" -> "GenerateOverwrite")
    assertNotEquals(0, unknown)
    assertTrue(unknownLines.exists(l => l.startsWith("ERROR") && l.contains("Data store item id=none was not found.")))
    // With neither dataStoreItemId nor dataStoreItemJson given, the error must name both
    // parameters.
    val (neither, neitherLines) = manage("ValidateDataStore")
    assertNotEquals(0, neither)
    assertTrue(neitherLines.exists(l => l.startsWith("ERROR") && l.contains("dataStoreItemId") && l.contains("dataStoreItemJson")))
  }
}

/** The datasets of the site's big data file shares as tool inputs. */
object BigDataFileShareTest {

  /** The catalog URL of `dataset` of the file share `share` (e.g. `bdfs01`, `trips`). */
  def url(share: String, dataset: String): String = {
    // values unwraps the JString, so the URL is interpolated without quotes.
    val server = com.esri.arcgis.discovery.util.SiteConfig.json \ "server" \ "url"
    s"${server.values}/rest/services/DataStoreCatalogs/$share/BigDataCatalogServer/$dataset"
  }

  /** A layer parameter value reading `dataset` of `share` by its catalog URL. */
  def layer(share: String, dataset: String): String = s"""{"url": "${url(share, dataset)}"}"""
}
