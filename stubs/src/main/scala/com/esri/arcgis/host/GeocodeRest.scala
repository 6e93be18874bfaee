// Stand-in for a geocode service's REST endpoints: its description and the batch geocoding of
// addresses, answered from the address table in the site folder.
package com.esri.arcgis.host

import java.net.URL
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

import com.esri.arcgis.discovery.util.SiteConfig
import com.esri.arcgis.host.RestServer._
import com.univocity.parsers.csv.{CsvParser, CsvParserSettings}
import org.json4s._

import scala.collection.JavaConverters._

/**
 * The site's geocode service (site.json `geocodeService`: `name`, `addressTable`, `maxBatchSize`,
 * `anonymousUrl`), at `rest/services/<name>/GeocodeServer` under the server URL, behind the portal's
 * proxy and under `anonymousUrl` (no token). The address table is a CSV file with a header: its
 * columns are the locator's address fields, but `CountryCode` (the country of the place) and `X`,
 * `Y` (its point, WGS84).
 */
private[host] object GeocodeRest {

  private val Service = """/rest/services/(?:([^/]+)/)?([^/]+)/GeocodeServer(?:/([A-Za-z]+))?""".r

  private val settings = SiteConfig.json \ "geocodeService"

  /** The base URL of the anonymous geocode service, if the site has one. */
  lazy val anonymousUrl: Option[URL] = string(settings \ "anonymousUrl").map(u => new URL(u.stripSuffix("/")))

  /** Whether `path` (after a server URL) names a geocode service. */
  def isService(path: String): Boolean = Service.pattern.matcher(path.stripSuffix("/")).matches

  /** The answer to a request of the geocode service at `path`. */
  def handle(path: String, req: Request): JValue = path.stripSuffix("/") match {
    case Service(null, name, op) if string(settings \ "name").contains(name) => op match {
      case null => description(table)
      case "geocodeAddresses" => geocodeAddresses(table, req)
      case _ => fail(404, "Not found: " + path)
    }
    case _ => fail(404, s"Service '${path.stripPrefix("/rest/services/")}' does not exist.")
  }

  /** The address table (CSV): its address fields and its places. */
  private case class Table(fields: Seq[String], places: Seq[Place])

  /** A place of the table: its address field values, country and point. */
  private case class Place(address: Seq[String], country: String, x: Double, y: Double)

  private def table: Table = {
    val path = string(settings \ "addressTable").getOrElse(fail(500, "The site has no address table."))
    val reader = Files.newBufferedReader(SiteConfig.resolve(path).toPath, UTF_8)
    val rows = try new CsvParser(new CsvParserSettings).parseAll(reader).asScala.map(_.toIndexedSeq.map(v => Option(v).getOrElse("")))
    finally reader.close()
    val header = rows.head
    def column(name: String) = header.indexWhere(_.equalsIgnoreCase(name))
    val (x, y, country) = (column("X"), column("Y"), column("CountryCode"))
    val fields = header.indices.filterNot(Set(x, y, country))
    Table(fields.map(header), rows.tail.map { row =>
      Place(fields.map(row), if (country < 0) "" else row(country), row(x).toDouble, row(y).toDouble)
    })
  }

  private def maxBatchSize: Int = settings \ "maxBatchSize" match {
    case JInt(n) if n > 0 => n.toInt
    case _ => 1000
  }

  /** The service description: address fields, countries, spatial reference and batch size. */
  private def description(table: Table): JValue = JObject(
    "addressFields" -> JArray(table.fields.toList.map(f => JObject("name" -> JString(f)))),
    "countries" -> JArray(table.places.map(_.country).filter(_.nonEmpty).distinct.toList.map(JString(_))),
    "spatialReference" -> JObject("wkid" -> JInt(4326), "latestWkid" -> JInt(4326)),
    "locatorProperties" -> JObject("MaxBatchSize" -> JInt(maxBatchSize)))

  private def normal(s: String): String = s.toLowerCase.replaceAll("[^\\p{L}\\p{N}]+", " ").trim

  /**
   * `geocodeAddresses`: for each record of `addresses` (`{"records": [{"attributes": {"OBJECTID": id,
   * <address field>: value, ...}}]}`, at most `maxBatchSize`), the place whose address fields equal
   * (ignoring case, spacing and punctuation) every field given, in the `sourceCountry` if given; its
   * score is the share of the place's non-empty fields given, 0 and no location when none matches.
   * `category` and `locationType` leave the answer as it is (the table has one kind of place).
   */
  private def geocodeAddresses(table: Table, req: Request): JValue = {
    val records = (parseJson(req.required("addresses"), "addresses") \ "records").children
    if (records.size > maxBatchSize) fail(400, s"A batch holds at most $maxBatchSize addresses.")
    val country = req.param("sourceCountry").map(_.toUpperCase)
    val places = table.places.filter(p => country.forall(_.split(",").map(_.trim).contains(p.country.toUpperCase)))
    val locations = records.map { record =>
      val attributes = record \ "attributes"
      val id = attributes \ "OBJECTID" match {
        case JInt(i) => JInt(i)
        case _ => fail(400, "Each record needs an OBJECTID.")
      }
      val given = table.fields.zipWithIndex.flatMap { case (f, i) =>
        (attributes \ f) match {
          case JString(v) if normal(v).nonEmpty => Some(i -> normal(v))
          case _ => None
        }
      }
      val place = if (given.isEmpty) None else places.find(p => given.forall { case (i, v) => normal(p.address(i)) == v })
      val score = place.map(p => 100.0 * given.size / p.address.count(_.trim.nonEmpty)).getOrElse(0.0)
      val matched = place.map(_.address.filter(_.trim.nonEmpty).mkString(", ")).getOrElse("")
      JObject(List[JField](
        "address" -> JString(matched), "score" -> JDouble(score),
        "attributes" -> JObject("ResultID" -> id, "Status" -> JString(if (place.isDefined) "M" else "U"),
          "Score" -> JDouble(score), "Match_addr" -> JString(matched))
      ) ++ place.map(p => "location" -> JObject("x" -> JDouble(p.x), "y" -> JDouble(p.y))))
    }
    JObject("spatialReference" -> JObject("wkid" -> JInt(4326), "latestWkid" -> JInt(4326)), "locations" -> JArray(locations))
  }
}
