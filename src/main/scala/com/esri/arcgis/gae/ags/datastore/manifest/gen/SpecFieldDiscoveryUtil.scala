/*
 * Finds, from a sample of rows, which columns hold geometry or time, and builds extractors that
 * read those values from rows once a manifest names the columns. discoverGeometry runs three
 * detectors in a fixed order: encoded single columns, then latitude/longitude pairs, then
 * "location" text columns. It returns the first candidate found, and every candidate has already
 * parsed on the sample. createTimeExtractor checks that the named fields exist and that their
 * types suit the presence or absence of formats. It then picks a format-based or a
 * date-column-based extractor, and interval extractors split fields by start and end roles.
 */
package com.esri.arcgis.gae.ags.datastore.manifest.gen

import com.esri.arcgis.gae.ags.datastore.manifest._
import com.esri.arcgis.gae.io.util.SchemaOps
import com.esri.arcgis.gae.util.GPUtil
import com.esri.arcgis.st._
import com.esri.arcgis.st.geometry.{Geometry, GeometryFormat, GeometryType, SpatialReference}
import com.esri.arcgis.st.time.{Time, TimeFormat, TimeReference, TimeType}
import org.apache.spark.sql.types._

/** Provides geometry and time field discovery and validation. */
object SpecFieldDiscoveryUtil {
  /**
   * An empty sample gives None without running any detector; otherwise the order of concatenation
   * sets priority, so a WKT column wins over a latitude/longitude pair.
   */
  def discoverGeometry(schema: StructType, sample: Array[Array[Any]]): Option[ManifestGeometry] = {
    if (sample.length > 0) {
      val candidates: Seq[ManifestGeometry] = {
        discoverStandaloneGeometryTypes(schema, sample) ++
        discoverLatLonGeometryTypes(schema, sample) ++
        discoverLocation(schema, sample)
      }
      // Return first candidate
      candidates.headOption
    } else None
  }

  private def discoverLatLonGeometryTypes(schema: StructType, sample: Array[Array[Any]]): Seq[ManifestGeometry] = {
    val latitudeKeywords = Seq("latitude", "lat")
    val longitudeKeywords = Seq("longitude", "long", "lon")
    // Candidates are ordered by keyword first, then by schema order, so a field may appear more
    // than once (a "latitude" column also matches "lat"); only the head is used.
    val latitudeCandidates = latitudeKeywords flatMap { kw =>
      schema.fields.filter(_.name.toLowerCase.contains(kw))
    } filter(_.dataType.isInstanceOf[NumericType])
    val longitudeCandidates = longitudeKeywords flatMap { kw => schema.fields.filter(_.name.toLowerCase.contains(kw))
    } filter(_.dataType.isInstanceOf[NumericType])

    if (latitudeCandidates.nonEmpty && longitudeCandidates.nonEmpty) {
      val latitudeField = latitudeCandidates.head
      val longitudeField = longitudeCandidates.head
      // Longitude comes first so that the indexes line up with the x-then-y parts of the format
      // below.
      val indexes = Array(
        schema.indexOf(longitudeField),
        schema.indexOf(latitudeField))
      val format = GeometryFormat(Seq(Seq("x"), Seq("y")))

      // At least half of the rows must be non-null, and all non-null rows must parse
      val nonNull = sample.filter(row => !anyNull(row, indexes))
      // Integer division sets the threshold: with 5 sampled rows, 5 / 2 = 2, so at least 2 rows
      // need both coordinates present, and each of those must parse.
      val isValid = nonNull.length >= sample.length / 2 &&
        nonNull.forall(row => format.parseOrNull(row, indexes) != null)

      if (isValid)
        Seq(ManifestGeometry(GeometryType.Point, Some(SpatialReference(4326)),
          Some(Seq(
            ManifestFieldRole(longitudeField.name, Some(Seq("x"))),
            ManifestFieldRole(latitudeField.name, Some(Seq("y")))))))
      else Nil
    } else Nil
  }

  private def discoverStandaloneGeometryTypes(schema: StructType, sample: Array[Array[Any]]):
      Seq[ManifestGeometry] = {
    // Each binary column is tested as WKB and EsriShape, and each string column as WKT, GeoJSON
    // and EsriJSON, so one column can yield several candidates.
    val tests: Seq[(Int, String)] = schema.map(_.dataType).zipWithIndex flatMap {
      case (BinaryType, i) => Seq((i, "WKB"), (i, "EsriShape"))
      case (StringType, i) => Seq(
        (i, "WKT"),
        (i, "GeoJSON"),
        (i, "EsriJSON"))
      case _ => Nil
    }
    tests flatMap { case (index, formatType) =>
      val format = GeometryFormat(formatType)
      val indexes = Array(index)

      // Validate all non-null rows
      val results = sample.filter(!anyNull(_, indexes)).map(format.parseOrNull(_, indexes))
      // A column qualifies only if it has at least one non-null value and every non-null value
      // parsed.
      val isValid = results.nonEmpty && !results.contains(null)
      if (isValid) {
        val geometryType = results.head.getType
        // Every parsed value must share the first one's geometry type; a column mixing points and
        // polygons is rejected.
        val isAllSameType = results.forall(_.getType == geometryType)
        if (isAllSameType)
          Seq(ManifestGeometry(geometryType, Some(SpatialReference(4326)),
            Some(Seq(ManifestFieldRole(schema(index).name, Some(Seq(formatType)))))))
        else Nil
      } else Nil
    }
  }

  /** Discovers a point geometry field with name containing 'location'. Format has to match on all non-null rows. */
  private def discoverLocation(schema: StructType, sample: Array[Array[Any]]): Seq[ManifestGeometry] = {
    // The templates put {y} before {x}, so values read latitude first; the first template also
    // expects surrounding quote characters.
    val candidateFormats = Seq("\"({y},{x})\"", "({y},{x})", "{y},{x}")
    val candidateFields = schema.fields.filter(_.name.toLowerCase.contains("location"))
    candidateFields.flatMap { f =>
      val index = schema.indexOf(f)
      // The column is pulled out of each row so that each value can be parsed as a one-element row
      // at index 0.
      val nonNullFieldSample = sample.map(_(index)).toSeq.filter(_ != null)
      if (nonNullFieldSample.nonEmpty) {
        // For each candidate format, check if it works for each value of the field
        val validFormats = candidateFormats.filter(format => {
          val geometryFormat = GeometryFormat(format)
          nonNullFieldSample.forall(v => geometryFormat.parseOrNull(Array(v), Array(0)) != null)
        })

        // A field yields one candidate for each template that parsed all its values, so one field
        // can produce several.
        validFormats.map(validFormat => {
          ManifestGeometry(GeometryType.Point, Some(SpatialReference(4326)),
            Some(Seq(ManifestFieldRole(f.name, Some(Seq(validFormat))))))
        })
      } else Nil
    }
  }

  def createGeometryExtractor(geometryField: ManifestGeometry, schema: StructType):
      Option[AttributeExtractor[Geometry]] = {
    try {
      // A manifest without fields gives None. The formats of all fields are flattened in field
      // order to match the case-insensitively resolved indexes.
      geometryField.fields map { fields =>
        new AttributeGeometryExtractor(
          GeometryFormat(fields flatMap (_.formats)),
          SchemaOps(schema).indexesOfIgnoreCase(fields map(_.name)).toArray
        )
      }
    } catch {
      // Any failure while building the format or resolving names surfaces as
      // ManifestGeometryInvalid wrapping the cause.
      case e: Throwable => throw ManifestGeometryInvalid(e)
    }
  }

  def discoverTime(schema: StructType, sample: Array[Array[Any]]): Option[ManifestTime] = {
    TimeDiscovery.discover(schema, sample)
  }

  def createTimeExtractor(timeField: ManifestTime, schema: StructType): Option[AttributeExtractor[Time]] = {
    timeField.fields match {
      // A missing or empty field list gives None rather than an error.
      case Some(fields: Seq[ManifestFieldRole]) if fields.nonEmpty =>

        // All missing names are reported together before any type check runs.
        val missingFields = GPUtil.getMissingFields(schema, fields map(_.name))
        if (missingFields.nonEmpty)
          throw new MissingFieldsException(missingFields)

        // Validate field data types
        fields foreach { f =>
          val dataType = schema(GPUtil.fieldIndex(schema, f.name)).dataType
          // Without a format, a field must already be a date or timestamp; with one, it must be
          // numeric or string so the format can parse it.
          if (f.formats.isEmpty || f.formats.get.isEmpty) { // No format
            dataType match {
              case DateType | TimestampType => // valid
              case _ => throw ManifestTimeFormatNeededForFieldType(f.name)
            }
          } else { // With format
            dataType match {
              case _: NumericType | StringType => // valid
              case _ => throw ManifestTimeFormatFieldTypeNotValid(f.name)
            }
          }
        }

        val timeReference = timeField.timeReference.getOrElse(TimeReference.UTC)
        val timeType = timeField.timeType
        // If all fields have formats, the format-based extractor is used; if none do, the
        // date-based one; a mix gives None.
        if (fields.forall(_.formats.isDefined))
          Some(createTimeExtractorWithFormats(fields, timeType, timeReference, schema))
        else if (fields.forall(_.formats.isEmpty))
          Some(createTimeExtractorWithDateFields(fields, timeType, timeReference, schema))
        else
          None
      case _ => None
    }
  }

  private def createTimeExtractorWithDateFields(
      fields: Seq[ManifestFieldRole],
      timeType: TimeType,
      timeReference: TimeReference,
      schema: StructType): AttributeExtractor[Time] = {

    timeType match {
      case TimeType.Instant =>
        // An instant built from date fields reads only the first field.
        val fieldOffset = GPUtil.fieldIndex(schema, fields.head.name)
        new AttributeTimeExtractor.InstantFromDate(fieldOffset)

      case TimeType.Interval =>
        val startFields = fields.filter(_.role.contains("start"))
        val endFields = fields.filter(_.role.contains("end"))
        // Both a start and an end field are required; either missing raises
        // ManifestTimeIntervalMissingRole, and only the first of each is used.
        if (startFields.isEmpty && endFields.isEmpty)
          throw ManifestTimeIntervalMissingRole()
        else if (startFields.isEmpty || endFields.isEmpty)
          throw ManifestTimeIntervalMissingRole()
        val startOffset = GPUtil.fieldIndex(schema, startFields.head.name)
        val endOffset = GPUtil.fieldIndex(schema, endFields.head.name)
        new AttributeTimeExtractor.IntervalFromDate(startOffset, endOffset)
    }
  }

  private def createTimeExtractorWithFormats(
      fields: Seq[ManifestFieldRole],
      timeType: TimeType,
      timeReference: TimeReference,
      schema: StructType): AttributeExtractor[Time] = {
    timeType match {
      case TimeType.Instant =>
        // Each field's formats become one row of the TimeFormat array, kept parallel to the index
        // array.
        new AttributeTimeExtractor.Instant(
          TimeFormat(fields.map(_.formats.get.toArray).toArray, timeReference),
          SchemaOps(schema).indexesOfIgnoreCase(fields map(_.name)).toArray
        )
      case TimeType.Interval =>
        val startFields = fields.filter(_.role.contains("start"))
        val endFields = fields.filter(_.role.contains("end"))
        // Don't throw an exception if no fields have roles specified, because this particular case is unambiguous
        if (startFields.isEmpty && endFields.isEmpty)
          new AttributeTimeExtractor.IntervalFromInstant(
            TimeFormat(fields.map(_.formats.get.toArray).toArray, timeReference),
            SchemaOps(schema).indexesOfIgnoreCase(fields map(_.name)).toArray
          )
        else {
          if (startFields.isEmpty || endFields.isEmpty) {
            throw ManifestTimeIntervalMissingRole()
          }
          // Start and end each get their own format and index arrays, built from their
          // role-filtered fields.
          new AttributeTimeExtractor.IntervalFromStartEnd(
            TimeFormat(startFields.map(_.formats.get.toArray).toArray, timeReference),
            SchemaOps(schema).indexesOfIgnoreCase(startFields map(_.name)).toArray,
            TimeFormat(endFields.map(_.formats.get.toArray).toArray, timeReference),
            SchemaOps(schema).indexesOfIgnoreCase(endFields map(_.name)).toArray
          )
        }
    }
  }

  /**
   * True when any of the given columns is null in this row.
   */
  private def anyNull(row: Array[Any], indexes: Array[Int]): Boolean = indexes.exists(row(_) == null)
}
