/*
 * Integration tests that run the CopyToDataStore tool into the relational data store, then check
 * the new table directly over JDBC and the layer through its REST query and the DescribeDataset
 * tool. Later tests append features with the library call and check object ids, refused rows and
 * counts. The table is found as the newest entry in sde.sde_table_registry, read right after a
 * copy, so any other registration in between would point the tests at the wrong table.
 */
package com.esri.arcgis.gae.ags.datastore.managed

import java.sql.DriverManager

import com.esri.arcgis.discovery.util.SiteConfig
import com.esri.arcgis.gae.ags._
import com.esri.arcgis.gae.gp.GPRun._
import com.esri.arcgis.host.GPServer
import com.esri.arcgis.st.{Attribute, AttributeDataType, Feature, FeatureSchema, GeometryInfo}
import com.esri.arcgis.st.geometry.{GeometryType, SpatialReference}
import com.esri.arcgis.st.spark.FeatureSchemaRDD
import com.esri.core.geometry.Point
import org.apache.log4j.{Level, Logger}
import org.apache.spark.sql.SparkSession
import org.json4s._
import org.json4s.jackson.JsonMethods.parse
import org.junit.Assert._
import org.junit.Test

import scala.io.Source

/** Tool results in the relational data store, the PostgreSQL database of the site's data item. */
class RelationalDataStoreTest {

  /**
   * Passed to every copy so that the tool writes its output into the relational data store.
   */
  private val relational = "context" -> """{"dataStore":"relational"}"""

  private def copy(name: String): (Int, Seq[String]) =
    tools("CopyToDataStore", "inputLayer" -> file("polygons5.json"), "outputName" -> name, relational)

  /**
   * Connects with the JDBC settings of the site's data item rds01; finally closes the connection
   * even when use throws.
   */
  private def connected[T](use: java.sql.Connection => T): T = {
    val jdbc = SiteConfig.array(SiteConfig.json, "dataItems").find(i => SiteConfig.string(i, "id") == "rds01").get \ "info" \ "JDBCConnection"
    val connection = DriverManager.getConnection(SiteConfig.string(jdbc, "url"), SiteConfig.string(jdbc, "username"),
      SiteConfig.string(jdbc, "password"))
    try use(connection) finally connection.close()
  }

  private def query[T](sql: String)(read: java.sql.ResultSet => T): Seq[T] = connected { connection =>
    val rows = connection.createStatement().executeQuery(sql)
    // takeWhile(next) advances the cursor once per row, and toList forces the whole result before
    // the connection is closed; a lazy result would read a closed ResultSet.
    Iterator.continually(rows).takeWhile(_.next()).map(read).toList
  }

  /**
   * Runs a statement on its own connection; the count of affected rows is discarded.
   */
  private def update(sql: String): Unit = connected(_.createStatement().executeUpdate(sql))

  private def copyPoints(name: String): String =
    // Copies the four-point input; the tool's "output" line holds the new layer's URL.
    output(tools("CopyToDataStore", "inputLayer" -> file("points4.json"), "outputName" -> name, relational)._2, "output")

  /**
   * Appends features named and sized as `rows` to the layer at `url` by the library call, in one
   * partition, so they are written in batches of 5 from the first: the write result.
   */
  private def append(url: String, rows: Seq[(String, Double)], sref: Option[SpatialReference] = Some(SpatialReference(3857))): WriteResult = {
    implicit val webgis: WebGISContext = LibraryTest.webgis
    val schema = FeatureSchema(Seq(Attribute("name", AttributeDataType.String), Attribute("size", AttributeDataType.Float64)),
      Some(GeometryInfo(GeometryType.Point, sref)), None)
    // Every feature gets the same point and a null third argument; only name and size differ.
    val features = rows.map { case (name, size) => new Feature(Array[Any](name, size), new Point(1000, 2000), null) }
    val sc = SparkSession.builder.master("local[2]").getOrCreate().sparkContext
    // Only a WriteResult is accepted; any other result throws a MatchError.
    FeatureSchemaRDD(sc.parallelize(features, 1), schema).appendToLayer(url) match { case result: WriteResult => result }
  }

  private def newestTable: String =
    // The highest registration_id is the most recently registered table.
    query("SELECT table_name FROM sde.sde_table_registry ORDER BY registration_id DESC LIMIT 1")(_.getString(1)).head

  @Test def copiesFeaturesIntoAPostgresTable(): Unit = {
    val (code, lines) = copy("rel" + System.currentTimeMillis)
    assertEquals(0, code)
    assertTrue(lines.exists(_.contains("Feature count: 5.")))
    assertTrue(output(lines, "output").endsWith("/FeatureServer/0"))
    // Rows are ordered by rank, so rows(1) is rank 2 and rows(4) is rank 5; the timestamp is
    // compared as epoch milliseconds through Option, so a NULL would become None.
    val rows = query(s"""SELECT "label", "rank", "area", "seen" FROM $newestTable ORDER BY "rank"""") { r =>
      (r.getString(1), r.getInt(2), r.getDouble(3), Option(r.getTimestamp(4)).map(_.getTime))
    }
    assertEquals(5, rows.size)
    assertEquals(("p2", 2, 400.0, Some(1600000100000L)), rows(1))
    // The fifth polygon has no label, so the column is NULL and is read as a Scala null.
    assertEquals((null, 5, 9.0, Some(1600000400000L)), rows(4))
  }

  @Test def readsARelationalLayerByUrl(): Unit = {
    val url = output(copy("reld" + System.currentTimeMillis)._2, "output")
    // The where clause "rank > 3" is URL-encoded, and the portal token authorizes the query.
    val query = parse(Source.fromURL(s"$url/query?where=rank+%3E+3&outFields=label,rank&f=json&token=${GPServer.portalToken()}").mkString)
    assertEquals(List(JObject("label" -> JString("p4"), "rank" -> JInt(4)), JObject("label" -> JNull, "rank" -> JInt(5))),
      (query \ "features").children.map(_ \ "attributes"))
    val (code, lines) = tools("DescribeDataset", "inputLayer" -> s"""{"url": "$url"}""")
    assertEquals(0, code)
    val description = parse(output(lines, "output"))
    assertEquals(JInt(5), description \ "recordCount")
    // Four of the five labels are non-empty; the NULL one belongs to rank 5.
    assertEquals(JInt(4), description \ "fields" \ "label" \ "countNonEmpty")
    assertEquals(JDouble(400.0), description \ "fields" \ "area" \ "max")
  }

  @Test def refusesAnInvalidOutputNameAndCreatesNoTable(): Unit = {
    val before = newestTable
    val (code, lines) = copy("bad name!")
    assertNotEquals(0, code)
    assertTrue(lines.exists(l => l.startsWith("ERROR") && l.contains("output name")))
    // An unchanged newest table shows that the invalid name was refused before any table was
    // registered.
    assertEquals(before, newestTable)
  }

  @Test def givesBackTheIdsAnAppendDidNotUse(): Unit = {
    val url = copyPoints("relid" + System.currentTimeMillis)
    val table = newestTable
    append(url, Seq("e" -> 5.0, "f" -> 6.0))
    append(url, Seq("g" -> 7.0))
    val ids = query(s"""SELECT "OBJECTID" FROM $table WHERE "name" IN ('e', 'f', 'g') ORDER BY "name"""")(_.getInt(1))
    // e and f come from the first append and g from the second; three consecutive ids mean the
    // second append starts right after the first one's last id.
    assertEquals(Seq(ids.head, ids.head + 1, ids.head + 2), ids)
  }

  @Test def appendsAndCountsEachFeatureOnceAroundFeaturesTheTableRefuses(): Unit = {
    val url = copyPoints("relck" + System.currentTimeMillis)
    val table = newestTable
    // The CHECK constraint makes the table refuse any row whose size is 500.
    update(s"""ALTER TABLE $table ADD CHECK ("size" < 100)""")
    // A refused feature in the first batch of 5, then in the last two, sent when the writing ends.
    val first = append(url, (0 until 12).map(i => (s"a$i", if (i == 2) 500.0 else i.toDouble)))
    // With batches of 5 from the first row, 12 rows split into 0-4, 5-9 and 10-11. a2 falls in the
    // first batch; b11 falls in the last batch of two, which is sent when writing ends.
    val last = append(url, (0 until 12).map(i => (s"b$i", if (i == 11) 500.0 else i.toDouble)))
    // Each append counts 11 written rows and 1 error, so one refused row neither drops its batch
    // nor is counted twice.
    assertEquals((11L, 1L), (first.count, first.errorCount))
    assertEquals((11L, 1L), (last.count, last.errorCount))
    // $$ puts a literal dollar into the s-interpolated string, anchoring the regex at the end of
    // the name.
    val names = query(s"""SELECT "name" FROM $table WHERE "name" ~ '^[ab][0-9]+$$'""")(_.getString(1))
    assertEquals(((0 until 12).filter(_ != 2).map("a" + _) ++ (0 until 11).map("b" + _)).toSet, names.toSet)
    // 11 a-rows plus 11 b-rows make 22 rows, with no duplicates.
    assertEquals(22, names.size)
  }

  @Test def appendsFeaturesWithoutASpatialReferenceWhileLoggingDebugMessages(): Unit = {
    val url = copyPoints("relsr" + System.currentTimeMillis)
    val logger = Logger.getLogger(classOf[RelationalDataStoreWriter].getName)
    val level = logger.getLevel
    logger.setLevel(Level.DEBUG)
    // A point with no spatial reference is appended while debug logging is on; finally restores
    // the logger's earlier level for the other tests.
    try assertEquals(1L, append(url, Seq("p9" -> 1.0), None).count)
    finally logger.setLevel(level)
  }
}
