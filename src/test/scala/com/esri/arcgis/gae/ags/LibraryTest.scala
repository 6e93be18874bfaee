/*
 * End-to-end tests of the library against a running REST server. A remote layer is read through
 * GAContext, written back as a new hosted layer, then read again as features, as a Spark DataFrame
 * through the "webgis" source, and by the layer input handlers. Every test uses the one lazily
 * built WebGISContext of the companion object, so the server starts once, when a test first
 * touches it. Refused saves are checked by catching UnsupportedOperationException and comparing
 * its exact message.
 */
package com.esri.arcgis.gae.ags

import java.net.URI

import com.esri.arcgis.discovery.util.SiteConfig
import com.esri.arcgis.gae.GAContext
import com.esri.arcgis.gae.ags.layer.df.WebGISProvider
import com.esri.arcgis.gae.ags.layer.input._
import com.esri.arcgis.host.RestServer
import org.apache.spark.sql.SparkSession
import org.junit.Assert._
import org.junit.Test

import scala.util.Try

/**
 * The library calls of `ags` as a caller makes them (the README's example): connect with the site's
 * user and password, read the remote layer `Stations`, save it as a new hosted layer, read that back
 * by URL and as a DataFrame; and the handler each kind of layer URL gets.
 */
class LibraryTest {
  import LibraryTest._

  @Test def readsALayerSavesItAsANewLayerAndLoadsThatAsADataFrame(): Unit = {
    implicit val webgis: WebGISContext = LibraryTest.webgis
    val spark = SparkSession.builder.master("local[2]").getOrCreate()
    val ga = GAContext.fromSparkContext(spark.sparkContext)
    val stations = ga.webgisLayer(remoteUrl)
    // The millisecond suffix gives the new layer a different name on every run; get throws if the
    // save fails.
    val url = stations.saveAsLayer("stations" + System.currentTimeMillis).get

    // Attributes are joined with commas and then sorted, so the check does not depend on row
    // order; a missing visitor count prints as "null", as in "hill,null".
    val saved = ga.webgisLayer(url).select("name", "visitors").collect().map(_.attributes.mkString(",")).sorted
    assertEquals(Seq("east,300", "hill,null", "north,120", "south,80", "west,150"), saved.toSeq)

    // spark.read cannot take the implicit context, so the source's default context is set before
    // load.
    WebGISProvider.setDefaultContext(webgis)
    val df = spark.read.format("webgis").load(url)
    assertTrue(Seq("OBJECTID", "name", "kind", "visitors", "geometry").forall(df.columns.contains))
    assertEquals(Seq("a", "a", "b", "b", "c"), df.select("kind").collect().map(_.getString(0)).sorted.toSeq)
    // Of the five rows, kinds are a, a, b, b, c; the filter keeps only the rows of kind b with
    // more than 100 visitors, which must be two.
    assertEquals(2L, df.filter("visitors > 100 AND kind = 'b'").count())
  }

  @Test def refusesToSaveIntoAnItemThatIsNotAFeatureService(): Unit = {
    implicit val webgis: WebGISContext = LibraryTest.webgis
    val ga = GAContext.fromSparkContext(SparkSession.builder.master("local[2]").getOrCreate().sparkContext)
    // The item is created with type CSV, so saving into its id must be refused because of the
    // item's type.
    val item = webgis.portal.createItem("http://127.0.0.1/stations.csv", "CSV", "stations" + System.currentTimeMillis, "csv", "false").id
    // The try yields null when nothing is thrown, so a save that wrongly succeeds fails on
    // e.getMessage with a NullPointerException.
    val e = try { ga.webgisLayer(remoteUrl).saveAsLayer("stationscsv", item); null } catch { case e: UnsupportedOperationException => e }
    assertEquals("Portal item type must be equal to 'Feature Service'", e.getMessage)
  }

  @Test def failsToReadALayerWhoseDefinitionQueryDoesNotParse(): Unit = {
    implicit val webgis: WebGISContext = LibraryTest.webgis
    val ga = GAContext.fromSparkContext(SparkSession.builder.master("local[2]").getOrCreate().sparkContext)
    val url = ga.webgisLayer(remoteUrl).saveAsLayer("stationsq" + System.currentTimeMillis).get
    // A CHAR_LENGTH condition is written into the saved layer's definition.
    webgis.hostingServer.services.updateDefinition(url, """{"definitionQuery": "CHAR_LENGTH(name) > 4"}""")
    // Try covers both opening the layer and counting it, so the test holds wherever the bad query
    // is first rejected.
    assertTrue(Try(ga.webgisLayer(url).count()).isFailure)
  }

  @Test def refusesToSaveADataFrameInAnotherSaveMode(): Unit = {
    WebGISProvider.setDefaultContext(webgis)
    val df = SparkSession.builder.master("local[2]").getOrCreate().read.format("webgis").load(remoteUrl)
    // Append mode must be refused with this exact message; the null fallback makes a successful
    // write fail on getMessage.
    val e = try { df.write.format("webgis").mode("append").save("stationsa"); null } catch { case e: UnsupportedOperationException => e }
    assertEquals("Save mode 'Append' is not supported", e.getMessage)
  }

  @Test def eachLayerUrlGetsItsHandler(): Unit = {
    // Returns the simple class name of the handler that GPLayerInputHandler picks for the URL, or
    // None when it picks none.
    def handler(url: String) = GPLayerInputHandler(new URI(url), webgis).map(_.getClass.getSimpleName)
    val ga = GAContext.fromSparkContext(SparkSession.builder.master("local[2]").getOrCreate().sparkContext)
    // This test declares no implicit context, so webgis is passed explicitly to both calls.
    val hosted = ga.webgisLayer(remoteUrl)(webgis).saveAsLayer("stationsh" + System.currentTimeMillis)(webgis).get
    assertEquals(Some("ShortCircuitFSLayerInputHandler"), handler(hosted))
    assertEquals(Some("RemoteFSLayerInputHandler"), handler(remoteUrl))
    // a service of this site's server that has no definition there
    assertEquals(Some("HostedFSLayerInputHandler"), handler(SiteConfig.string(SiteConfig.json \ "server", "url") +
      "/rest/services/Hosted/none/FeatureServer/0"))
    // Neither an image service layer URL nor a service URL without a layer index gets a handler.
    assertEquals(None, handler(remoteUrl.replace("FeatureServer", "ImageServer")))
    assertEquals(None, handler(remoteUrl.stripSuffix("/0")))
  }
}

object LibraryTest {
  /**
   * Lazy, so RestServer.start runs only on first access; the credentials are the portal user's
   * from the site configuration.
   */
  lazy val webgis: WebGISContext = {
    RestServer.start()
    val user = SiteConfig.json \ "portal" \ "user"
    WebGISContext.fromCurrentMachine(Credentials.UserPass(SiteConfig.string(user, "username"), SiteConfig.string(user, "password")))
  }

  /**
   * A layer URL, ending in /0, of the Stations feature service on the site's remote server.
   */
  val remoteUrl: String = SiteConfig.string(SiteConfig.json \ "remoteServices", "url") + "/rest/services/Stations/FeatureServer/0"
}
