// Stand-in for the analytics engine's geometry/time field mapping RDD (com.esri.arcgis.st.io.discovery).
package com.esri.arcgis.st.io.discovery

import java.text.SimpleDateFormat

import com.esri.arcgis.st.geometry.{Geometry, GeometryFormat, GeometryType, SpatialReference}
import com.esri.arcgis.st.spark.FeatureSchemaRDD
import com.esri.arcgis.st.time.{Time, TimeFormat, TimeReference, TimeType}
import com.esri.arcgis.st._
import org.apache.spark.rdd.RDD
import org.apache.spark.{Partition, TaskContext}

/**
 * The features of `prev` with their geometry and time read from mapped fields.
 *
 * `geometry` is a geometry mapping read by its members `geometryType`, `spatialReference` and
 * `fields` (e.g. a manifest geometry); `time` is a [[TimeMapping]] or a time mapping read by its
 * members `timeType`, `timeReference` and `fields` (e.g. a manifest time). Each field of a
 * mapping is read by its members `name`, `formats` (the geometry roles `x`, `y`, `WKT`... or the
 * time patterns) and `role` (`start`/`end` of an interval). A mapping without fields keeps the
 * features' own geometry or time; either mapping may be None (kept as is). A mapping that cannot
 * be applied throws one of the mapping errors when the RDD is made.
 */
class MappedFieldsOverlayRDD(@transient prev: RDD[_], val geometry: Option[AnyRef], val time: Option[AnyRef])
  extends RDD[Feature](prev) with FeatureSchemaRDD {

  import MappedFieldsOverlayRDD._

  private val base: FeatureSchema = prev match {
    case features: FeatureSchemaRDD => features.featureSchema
    case _ => throw new IllegalArgumentException(s"Not a feature RDD: ${prev.getClass.getName}")
  }

  private val geometryExtractor: Option[AttributeExtractor[Geometry]] = geometry.flatMap(geometryExtractorOf(_, base))

  private val timeExtractor: Option[AttributeExtractor[Time]] = time.flatMap(timeExtractorOf(_, base))

  override val featureSchema: FeatureSchema = {
    val geometryInfo = geometry match {
      case Some(g) => Some(GeometryInfo(member[GeometryType](g, "geometryType"),
        member[Option[SpatialReference]](g, "spatialReference")))
      case None => base.geometry
    }
    val timeInfo = time match {
      case Some(m: TimeMapping) => Some(TimeInfo(m.timeType))
      case Some(t) => Some(TimeInfo(member[TimeType](t, "timeType"), member[Option[TimeReference]](t, "timeReference")))
      case None => base.time
    }
    base.copy(geometry = geometryInfo, time = timeInfo)
  }

  override protected def getPartitions: Array[Partition] = firstParent[Any].partitions

  override def compute(split: Partition, context: TaskContext): Iterator[Feature] = {
    val (ge, te) = (geometryExtractor, timeExtractor)
    firstParent[Feature].iterator(split, context).map { f =>
      f.copyFeature(geometry = ge.map(_.extractOrNull(f)).getOrElse(f.geometry), time = te.map(_.extractOrNull(f)).getOrElse(f.time))
    }
  }
}

object MappedFieldsOverlayRDD {

  /** A mapped field: its name, formats and role. */
  private case class MappedField(name: String, formats: Seq[String], role: Option[String])

  /** The value of the parameterless member `name` of `value`. */
  private def member[T](value: AnyRef, name: String): T =
    value.getClass.getMethod(name).invoke(value).asInstanceOf[T]

  /** The `fields` of a mapping, if it has any. */
  private def fields(mapping: AnyRef): Option[Seq[MappedField]] =
    member[Option[Seq[AnyRef]]](mapping, "fields").filter(_.nonEmpty).map(_.map { f =>
      MappedField(member[String](f, "name"), member[Option[Seq[String]]](f, "formats").getOrElse(Nil),
        member[Option[String]](f, "role"))
    })

  private def index(schema: FeatureSchema, name: String): Int = schema.attributes.indexWhere(_.name.equalsIgnoreCase(name))

  private val GeometryFormats = Set("x", "y", "wkt", "wkb", "geojson", "esrijson", "esrishape")

  private def geometryExtractorOf(mapping: AnyRef, schema: FeatureSchema): Option[AttributeExtractor[Geometry]] =
    fields(mapping).map { fs =>
      val indexes = fs.map(f => index(schema, f.name))
      val missing = fs.zip(indexes).collect { case (f, -1) => f.name }
      if (missing.nonEmpty) throw new MappedGeometryInvalid(new MissingFieldsException(missing))
      fs.flatMap(_.formats).find(r => !GeometryFormats(r.toLowerCase) && !r.contains("{x}") && !r.contains("{y}"))
        .foreach(r => throw new MappedGeometryInvalid(new IllegalArgumentException(s"Unknown geometry format '$r'")))
      new AttributeGeometryExtractor(GeometryFormat(fs.map(_.formats)), indexes.toArray)
    }

  /** Checks the mapped time fields of `schema` against their formats (by the rules of the mapping errors). */
  private def check(fs: Seq[MappedField], schema: FeatureSchema): Seq[Int] = {
    val indexes = fs.map(f => index(schema, f.name))
    val missing = fs.zip(indexes).collect { case (f, -1) => f.name }
    if (missing.nonEmpty) throw new MissingFieldsException(missing)
    fs.zip(indexes).foreach { case (f, i) =>
      val dataType = schema.attributes(i).dataType
      if (f.formats.isEmpty) {
        if (dataType != AttributeDataType.Date) throw new MappedTimeFormatNeededForFieldType(f.name)
      } else if (f.formats.exists(_ == AttributeTimeExtractor.FormatArcGIS)) {
        if (dataType != AttributeDataType.Date && !dataType.isInstanceOf[NumericDataType])
          throw new MappedTimeFormatFieldTypeNotValid(f.name)
      } else {
        if (dataType != AttributeDataType.String && !dataType.isInstanceOf[NumericDataType])
          throw new MappedTimeFormatFieldTypeNotValid(f.name)
        f.formats.foreach { p =>
          try new SimpleDateFormat(p) catch {
            case _: IllegalArgumentException => throw new MappedTimeFormatInvalid(f.name, p)
          }
        }
      }
    }
    indexes
  }

  /** An instant from the fields (one format per field; dates and epoch milliseconds as they are). */
  private def instant(fs: Seq[MappedField], schema: FeatureSchema, reference: TimeReference): AttributeExtractor[Time] = {
    val indexes = check(fs, schema)
    new AttributeTimeExtractor.Instant(TimeFormat(fs.map(_.formats.toArray).toArray, reference), indexes.toArray)
  }

  private def timeExtractorOf(mapping: AnyRef, schema: FeatureSchema): Option[AttributeExtractor[Time]] = {
    val (timeType, reference, mapped) = mapping match {
      case TimeMapping.InstantMapping(fs) =>
        (TimeType.Instant, TimeReference.UTC(), Some(fs.toSeq.map { case (n, f) => MappedField(n, Seq(f), None) }))
      case TimeMapping.IntervalMapping(start, end) =>
        (TimeType.Interval, TimeReference.UTC(), Some(start.toSeq.map { case (n, f) => MappedField(n, Seq(f), Some("start")) } ++
          end.toSeq.map { case (n, f) => MappedField(n, Seq(f), Some("end")) }))
      case m => (member[TimeType](m, "timeType"), member[Option[TimeReference]](m, "timeReference").getOrElse(TimeReference.UTC()), fields(m))
    }
    mapped.map { fs =>
      if (timeType == TimeType.Instant) instant(fs, schema, reference)
      else {
        val (start, end) = (fs.filter(_.role.contains("start")), fs.filter(_.role.contains("end")))
        if (start.isEmpty || end.isEmpty) throw new MappedTimeIntervalMissingRole()
        val (s, e) = (instant(start, schema, reference), instant(end, schema, reference))
        new AttributeExtractor[Time] {
          override def extractOrNull(feature: Feature): Time = (s.extractOrNull(feature), e.extractOrNull(feature)) match {
            case (a: time.Instant, b: time.Instant) => time.Interval(a, b)
            case _ => null
          }
        }
      }
    }
  }
}
