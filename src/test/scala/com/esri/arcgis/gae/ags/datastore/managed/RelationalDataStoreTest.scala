package com.esri.arcgis.gae.ags.datastore.managed

import java.sql.DriverManager

import com.esri.arcgis.discovery.util.SiteConfig
import com.esri.arcgis.gae.gp.GPRun._
import com.esri.arcgis.host.GPServer
import org.json4s._
import org.json4s.jackson.JsonMethods.parse
import org.junit.Assert._
import org.junit.Test

import scala.io.Source

/** Tool results in the relational data store, the PostgreSQL database of the site's data item. */
class RelationalDataStoreTest {

  private val relational = "context" -> """{"dataStore":"relational"}"""

  private def copy(name: String): (Int, Seq[String]) =
    tools("CopyToDataStore", "inputLayer" -> file("polygons5.json"), "outputName" -> name, relational)

  private def query[T](sql: String)(read: java.sql.ResultSet => T): Seq[T] = {
    val jdbc = SiteConfig.array(SiteConfig.json, "dataItems").find(i => SiteConfig.string(i, "id") == "rds01").get \ "info" \ "JDBCConnection"
    val connection = DriverManager.getConnection(SiteConfig.string(jdbc, "url"), SiteConfig.string(jdbc, "username"),
      SiteConfig.string(jdbc, "password"))
    try {
      val rows = connection.createStatement().executeQuery(sql)
      Iterator.continually(rows).takeWhile(_.next()).map(read).toList
    } finally connection.close()
  }

  private def newestTable: String =
    query("SELECT table_name FROM sde.sde_table_registry ORDER BY registration_id DESC LIMIT 1")(_.getString(1)).head

  @Test def copiesFeaturesIntoAPostgresTable(): Unit = {
    val (code, lines) = copy("rel" + System.currentTimeMillis)
    assertEquals(0, code)
    assertTrue(lines.exists(_.contains("Feature count: 5.")))
    assertTrue(output(lines, "output").endsWith("/FeatureServer/0"))
    val rows = query(s"""SELECT "label", "rank", "area", "seen" FROM $newestTable ORDER BY "rank"""") { r =>
      (r.getString(1), r.getInt(2), r.getDouble(3), Option(r.getTimestamp(4)).map(_.getTime))
    }
    assertEquals(5, rows.size)
    assertEquals(("p2", 2, 400.0, Some(1600000100000L)), rows(1))
    assertEquals((null, 5, 9.0, Some(1600000400000L)), rows(4))
  }

  @Test def readsARelationalLayerByUrl(): Unit = {
    val url = output(copy("reld" + System.currentTimeMillis)._2, "output")
    val query = parse(Source.fromURL(s"$url/query?where=rank+%3E+3&outFields=label,rank&f=json&token=${GPServer.portalToken()}").mkString)
    assertEquals(List(JObject("label" -> JString("p4"), "rank" -> JInt(4)), JObject("label" -> JNull, "rank" -> JInt(5))),
      (query \ "features").children.map(_ \ "attributes"))
    val (code, lines) = tools("DescribeDataset", "inputLayer" -> s"""{"url": "$url"}""")
    assertEquals(0, code)
    val description = parse(output(lines, "output"))
    assertEquals(JInt(5), description \ "recordCount")
    assertEquals(JInt(4), description \ "fields" \ "label" \ "countNonEmpty")
    assertEquals(JDouble(400.0), description \ "fields" \ "area" \ "max")
  }

  @Test def refusesAnInvalidOutputNameAndCreatesNoTable(): Unit = {
    val before = newestTable
    val (code, lines) = copy("bad name!")
    assertNotEquals(0, code)
    assertTrue(lines.exists(l => l.startsWith("ERROR") && l.contains("output name")))
    assertEquals(before, newestTable)
  }
}
