/*
 * Unit tests of the manifest rules, run on the local file system. ManifestHelper reads datasets
 * from manifest JSON, and FileMetadataDiscovery infers the format and fields of file datasets.
 * SpecFieldDiscoveryUtil and TimeDiscovery infer geometry and time from a sample of rows, each row
 * an array in schema order, and createTimeExtractor refuses time mappings that cannot be read.
 */
package com.esri.arcgis.gae.ags.datastore.manifest.gen

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.sql.Timestamp

import com.esri.arcgis.gae.ags.datastore.manifest._
import com.esri.arcgis.gae.ags.datastore.manifest.FileShareDataStore.FormatProperties
import com.esri.arcgis.st.geometry.GeometryType
import com.esri.arcgis.st.time.{TimeReference, TimeType}
import org.apache.commons.io.FileUtils
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.spark.sql.types._
import org.json4s.DefaultFormats
import org.json4s.jackson.JsonMethods.parse
import org.junit.Assert._
import org.junit.Test

import scala.util.Try

/** The manifest rules: reading manifests, and discovering a dataset's format, fields, geometry and time. */
class ManifestRulesTest {

  /**
   * The local file system lets classpath resources and temporary directories be read as Hadoop
   * paths.
   */
  private val fs = FileSystem.getLocal(new Configuration())

  /**
   * Resolves a classpath resource to a Hadoop path; getResource returns null for a missing name,
   * so toURI throws.
   */
  private def resource(name: String) = new Path(getClass.getResource("/" + name).toURI)

  /**
   * formatProperties holds JSON text, extracted into FormatProperties so that whole values can be
   * compared; get throws when it is absent.
   */
  private def format(metadata: DatasetMetadata): FormatProperties = {
    implicit val formats = DefaultFormats
    parse(metadata.formatProperties.get).extract[FormatProperties]
  }

  @Test def readsDatasetsOfAManifestByName(): Unit = {
    val manifest = parse(
      """{"datasets": [{"name": "Trips", "format": {"type": "delimited"}, "schema": {"fields": [
        |  {"name": "x", "type": "esriFieldTypeDouble"}, {"name": "t", "type": "esriFieldTypeString"}]},
        |  "geometry": {"geometryType": "esriGeometryPoint", "spatialReference": {"wkid": 4326},
        |    "fields": [{"name": "x", "formats": ["x"]}]},
        |  "time": {"timeType": "instant", "timeReference": {"timeZone": "UTC"},
        |    "fields": [{"name": "t", "formats": ["yyyy"]}]}},
        | {"name": "zones", "schema": {"fields": []}}]}""".stripMargin)
    val helper = new ManifestHelper(manifest)
    assertEquals(Seq("Trips", "zones"), helper.listDatasetNames())
    // Lookup ignores case, so "trips" finds "Trips"; an unknown name gives None.
    val trips = helper.getDataset("trips").get
    assertEquals(GeometryType.Point, trips.geometry.get.geometryType)
    assertEquals(4326, trips.geometry.get.spatialReference.get.getID)
    assertEquals(Some(Seq(ManifestFieldRole("x", Some(Seq("x"))))), trips.geometry.get.fields)
    assertEquals(TimeType.Instant, trips.time.get.timeType)
    assertEquals(Seq("x", "t"), trips.schema.fields.map(_.name))
    assertEquals(None, helper.getDataset("none"))
    // A dataset with nothing but a name is still listed.
    assertEquals(Seq("only"), new ManifestHelper(parse("""{"datasets": [{"name": "only"}]}""")).listDatasetNames())
  }

  @Test def discoversTheFormatAndFieldsOfFileDatasets(): Unit = {
    val discovery = new FileMetadataDiscovery(fs)
    val trips = discovery.discoverMetadata(resource("bdfs/trips"), Map.empty).get
    assertEquals(Seq("track_id" -> DatasetFieldType.String, "longitude" -> DatasetFieldType.Float64,
      "datetime" -> DatasetFieldType.String), trips.fields.filter(_.name != "latitude").filter(_.name != "speed").map(f => f.name -> f.`type`))
    // The whole format is compared: a delimited csv with a comma delimiter, newline records, a
    // double-quote character, a header row and UTF-8.
    assertEquals(FormatProperties("delimited", "csv", Some(","), Some("\n"), Some("\""), Some(true), Some("UTF-8")), format(trips))
    val zones = discovery.discoverMetadata(resource("bdfs/zones"), Map.empty).get
    assertEquals(Seq("zone_id", "name"), zones.fields.map(_.name))
    assertEquals(Some(GeometryType.Polygon), zones.geometryInfo.map(_.geometryType))
    assertEquals(Some(4326), zones.geometryInfo.flatMap(_.reference).map(_.getID))

    // No header, an unknown extension: the delimiter is discovered, the names made up, or hinted.
    val dir = Files.createTempDirectory("bdfs-rules")
    // The directory is deleted when the JVM exits, not when the test ends.
    FileUtils.forceDeleteOnExit(dir.toFile)
    // Three semicolon-separated rows with no header, in a .txt file.
    Files.write(dir.resolve("rows.txt"), "1;2.5;a\n2;3.5;b\n3;4;c\n".getBytes(StandardCharsets.UTF_8))
    val rows = discovery.discoverMetadata(new Path(dir.toUri), Map.empty).get
    assertEquals(Some(";"), format(rows).fieldDelimiter)
    assertEquals(Some(false), format(rows).hasHeaderRow)
    // Names col_1 to col_3 are generated. 1, 2, 3 infer as Int64; 2.5, 3.5, 4 infer as Float64
    // even though 4 is whole; the letters infer as String.
    assertEquals(Seq("col_1" -> DatasetFieldType.Int64, "col_2" -> DatasetFieldType.Float64, "col_3" -> DatasetFieldType.String),
      rows.fields.map(f => f.name -> f.`type`))
    val hinted = discovery.discoverMetadata(new Path(dir.toUri), Map("fieldNames" -> "id,size,label")).get
    // The fieldNames hint replaces the generated names in order.
    assertEquals(Seq("id", "size", "label"), hinted.fields.map(_.name))
    Files.write(dir.resolve("rows.txt"), "1;2\n3\n4;5\n".getBytes(StandardCharsets.UTF_8))
    // With the delimiter given, rows of 2, 1 and 2 columns make discovery fail.
    assertTrue(discovery.discoverMetadata(new Path(dir.toUri), Map("delimiter" -> ";")).isFailure)
  }

  @Test def discoversTheFieldTypesOfAFileWithOneRow(): Unit = {
    val dir = Files.createTempDirectory("bdfs-one")
    FileUtils.forceDeleteOnExit(dir.toFile)
    // A header plus one data row is enough to type id as Int64.
    Files.write(dir.resolve("one.csv"), "id,label\n7,x\n".getBytes(StandardCharsets.UTF_8))
    val one = new FileMetadataDiscovery(fs).discoverMetadata(new Path(dir.toUri), Map.empty).get
    assertEquals(Seq("id" -> DatasetFieldType.Int64, "label" -> DatasetFieldType.String), one.fields.map(f => f.name -> f.`type`))
  }

  @Test def discoversTheGeometryOfASample(): Unit = {
    val latLon = StructType(Seq(StructField("id", StringType), StructField("Lat", DoubleType), StructField("Lon", DoubleType)))
    // Lon becomes x and Lat becomes y; the second row, with nulls in both, does not prevent the
    // point geometry.
    val points = SpecFieldDiscoveryUtil.discoverGeometry(latLon, Array(Array[Any]("a", 34.0, -117.0), Array[Any]("b", null, null)))
    assertEquals(Some(ManifestGeometry(GeometryType.Point, points.flatMap(_.spatialReference),
      Some(Seq(ManifestFieldRole("Lon", Some(Seq("x"))), ManifestFieldRole("Lat", Some(Seq("y"))))))), points)
    // The latitude and longitude pair gets spatial reference 4326.
    assertEquals(Some(4326), points.flatMap(_.spatialReference).map(_.getID))

    val wkt = StructType(Seq(StructField("shape", StringType)))
    val polygons = SpecFieldDiscoveryUtil.discoverGeometry(wkt, Array(Array[Any]("POLYGON ((0 0, 0 1, 1 1, 0 0))")))
    assertEquals(Some(GeometryType.Polygon), polygons.map(_.geometryType))
    assertEquals(Some(Seq("WKT")), polygons.flatMap(_.fields).flatMap(_.head.formats))
    // A sample that mixes a polygon with a point yields no geometry at all.
    assertEquals(None, SpecFieldDiscoveryUtil.discoverGeometry(wkt, Array(Array[Any]("POLYGON ((0 0, 0 1, 1 1, 0 0))"),
      Array[Any]("POINT (1 2)"))))

    val location = StructType(Seq(StructField("Location", StringType)))
    val pairs = SpecFieldDiscoveryUtil.discoverGeometry(location, Array(Array[Any]("(34.1,-117.2)"), Array[Any]("(34.2,-117.3)")))
    // The pair "(34.1,-117.2)" is read with latitude first, so its format is "({y},{x})".
    assertEquals(Some(Seq("({y},{x})")), pairs.flatMap(_.fields).flatMap(_.head.formats))
    // An empty sample yields None, even with Lat and Lon columns present.
    assertEquals(None, SpecFieldDiscoveryUtil.discoverGeometry(latLon, Array.empty))
  }

  @Test def discoversTheTimeOfASample(): Unit = {
    val fields = Seq(StructField("name", StringType), StructField("start_date", StringType), StructField("year", LongType))
    val sample = Array(Array[Any]("a", "2020/01/31", 2020L), Array[Any]("b", "2020/02/29", 2021L), Array[Any]("c", null, 2022L))
    // "2020/01/31" matches yyyy/MM/dd and the null in row c does not prevent it; the Long year
    // column is not chosen, and the reference defaults to UTC.
    assertEquals(Some(ManifestTime(TimeType.Instant, Some(TimeReference.UTC()),
      Some(Seq(ManifestFieldRole("start_date", Some(Seq("yyyy/MM/dd"))))))), TimeDiscovery.discover(fields, sample))
    // A timestamp column wins; a zone in the name sets the reference.
    val typed = fields :+ StructField("updated_est", TimestampType)
    // The timestamp column needs no format, and the "est" ending of its name sets the reference to
    // "EST".
    assertEquals(Some(ManifestTime(TimeType.Instant, Some(TimeReference("EST")), Some(Seq(ManifestFieldRole("updated_est", None))))),
      TimeDiscovery.discover(typed, sample.map(_ :+ new Timestamp(0L))))
    // Day-and-month strings with no year match no format, so no time is found.
    assertEquals(None, TimeDiscovery.discover(fields.take(2), Array(Array[Any]("a", "31 January"), Array[Any]("b", "1 March"))))
  }

  @Test def takesNoTimeZoneFromLettersInsideAWord(): Unit = {
    val sample = Array(Array[Any](new Timestamp(0L)))
    // "timestamp" contains "est" inside the word; that must not count as a zone, so the reference
    // stays UTC.
    assertEquals(Some(TimeReference.UTC()),
      TimeDiscovery.discover(Seq(StructField("timestamp", TimestampType)), sample).flatMap(_.timeReference))
  }

  @Test def rejectsTimeMappingsThatCannotBeRead(): Unit = {
    val schema = StructType(Seq(StructField("t", StringType), StructField("start", StringType), StructField("d", TimestampType)))
    def extractor(time: ManifestTime) = Try(SpecFieldDiscoveryUtil.createTimeExtractor(time, schema))
    // A string field mapped to time without a format is refused.
    assertTrue(extractor(ManifestTime(TimeType.Instant, None, Some(Seq(ManifestFieldRole("t", None)))))
      .failed.get.isInstanceOf[ManifestTimeFormatNeededForFieldType])
    // An interval with only a start role has no end, so it is refused.
    assertTrue(extractor(ManifestTime(TimeType.Interval, None, Some(Seq(ManifestFieldRole("d", None, Some("start"))))))
      .failed.get.isInstanceOf[ManifestTimeIntervalMissingRole])
    // A format given for a TimestampType field is refused.
    assertTrue(extractor(ManifestTime(TimeType.Instant, None, Some(Seq(ManifestFieldRole("d", Some(Seq("yyyy")))))))
      .failed.get.isInstanceOf[ManifestTimeFormatFieldTypeNotValid])
    // Two formatted string fields, in the start and end roles, build an extractor; get then
    // isDefined shows that it succeeded.
    assertTrue(extractor(ManifestTime(TimeType.Interval, None,
      Some(Seq(ManifestFieldRole("t", Some(Seq("yyyy")), Some("start")), ManifestFieldRole("start", Some(Seq("yyyy")), Some("end")))))).get.isDefined)
  }
}
