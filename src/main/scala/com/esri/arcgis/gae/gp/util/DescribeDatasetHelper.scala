/*
 * Computes summary statistics for a FeatureRDD and reports them both as user messages and as a
 * pretty-printed JSON string. describeDataset first logs the schema's geometry, time and field
 * list. It then builds per-field statistic accumulators and folds every feature into one Combiner
 * through Spark's combineByKey. Finally it turns the combiner's counters and accumulators into
 * case classes and serializes them with json4s. An empty dataset produces no combiner, so the
 * result is an empty string.
 */
package com.esri.arcgis.gae.gp.util

import com.esri.arcgis.gae.AttributeDataType
import com.esri.arcgis.gae.Feature
import com.esri.arcgis.gae.UserMessages
import com.esri.arcgis.gae.io.GeometrySerializer
import com.esri.arcgis.gae.io.SpatialReferenceSerializer
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.st.NumericDataType
import com.esri.arcgis.st.geometry.Envelope
import com.esri.arcgis.st.geometry.Geometry
import com.esri.arcgis.st.geometry.SpatialReference
import com.esri.arcgis.st.stats.Statistic
import com.esri.arcgis.st.stats.SummaryStatisticAccumulator
import com.esri.arcgis.st.time.Interval
import com.esri.arcgis.st.time.MutableInterval
import com.esri.arcgis.st.time.Time
import org.json4s.CustomSerializer
import org.json4s.DefaultFormats
import org.json4s.JsonAST.JField
import org.json4s.JsonAST.JInt
import org.json4s.JsonAST.JNothing
import org.json4s.JsonAST.JObject
import org.json4s.jackson.Serialization

import scala.collection.mutable.HashMap

object DescribeDatasetHelper {

  /**
   * Holds mutable running totals for one key. fieldAccumulators is indexed first by attribute,
   * then by statistic, in the order of the schema's attributes.
   */
  class Combiner(val fieldAccumulators: Seq[Seq[SummaryStatisticAccumulator]]) extends Serializable {

    var totalRecordCount = 0L

    var extent = Envelope()

    var timeInterval = MutableInterval()

    var nonEmptyGeometries = 0L

    var nonEmptyTimes = 0L

    /**
     * Scratch envelope refilled with each feature's bounds in mergeValue; it is private and never
     * merged between combiners.
     */
    private val queryEnvelope = Envelope()

    def mergeValue(f: Feature): Unit = {
      totalRecordCount += 1
      // Features with null or empty geometry still count toward totalRecordCount but add nothing
      // to nonEmptyGeometries or extent; the same holds for time below.
      if (!Geometry.isNullOrEmpty(f.geometry)) {
        nonEmptyGeometries += 1
        f.geometry.queryEnvelope(queryEnvelope)
        extent.merge(queryEnvelope)
      }
      if (!Time.isNullOrEmpty(f.time)) {
        nonEmptyTimes += 1
        timeInterval.merge(f.time)
      }
      fieldAccumulators.foreach(_.foreach(_.add(f)))
    }

    /**
     * Adds counts and unions the extent and interval. Accumulators are paired by position after
     * flattening, e.g. fields with 4 and 1 statistics give 5 pairs, so both combiners must share
     * the same shape.
     */
    def mergeCombiner(other: Combiner): Unit = {
      totalRecordCount += other.totalRecordCount

      extent.merge(other.extent)

      timeInterval.merge(other.timeInterval)

      nonEmptyGeometries += other.nonEmptyGeometries

      nonEmptyTimes += other.nonEmptyTimes

      // Combine attribute statistics
      fieldAccumulators.flatten.zip(other.fieldAccumulators.flatten).foreach(p => p._1.merge(p._2))
    }
  }

  case class DatasetStatistics(
    recordCount: Long,
    geometry: Option[GeometryStatistics],
    time: Option[TimeStatistics],
    fields: Map[String,Map[String,Any]]
  )

  case class GeometryStatistics(
    geometryType: String,
    sref: Option[SpatialReference],
    countNonEmpty: Long,
    spatialExtent: Envelope
  )

  case class TimeStatistics(
    timeType: String,
    countNonEmpty: Long,
    temporalExtent: Interval
  )

  def describeDataset(dataset: FeatureRDD, messages: UserMessages): String = {
    implicit val metadata = dataset.featureSchema

    metadata.geometryType match {
      case Some(geometryType) =>
        val typeString = geometryType.toString
        // With no spatial reference the wkid part of the message is left empty.
        val wkidString = metadata.sref.map(_.getID.toString).getOrElse("")
        messages.info(s"Geometry: Type = $typeString, Wkid=$wkidString")
      case None =>
        messages.info("Geometry: None")
    }

    metadata.timeType match {
      case Some(timeType) =>
        val typeString = timeType.toString
        messages.info(s"Time: Type = $typeString")
      case None =>
        messages.info("Time: None")
    }

    messages.info("Fields:")
    metadata.attributes.foreach { attr =>
      messages.info(s""" ${attr.name} (${AttributeDataType.toEsriTypeString(attr.dataType)})""")
    }

    messages.info("Collecting dataset statistics...")
    // Example: attributes [pop numeric, name string] give [[Count, Min, Max, Mean] on pop, [Count]
    // on name]; the indexes 0 to 3 are read back in this order further down.
    val fieldStatistics = metadata.attributes.map { attr =>
      attr.dataType match {
        case _: NumericDataType => Seq(
          Statistic.Count,
          Statistic.Min,
          Statistic.Max,
          Statistic.Mean
        ).map(_.on(attr.name))
        case _ => Seq(
          Statistic.Count
        ).map(_.on(attr.name))
      }
    }

    val fieldAccumulators = fieldStatistics.map(_.map(_.createAccumulator(metadata)))

    // Every feature gets the same key, so the whole dataset folds into a single combiner
    dataset.keyBy(f => null).combineByKey[Combiner](
      (f: Feature) => {
        // First feature for the key in a partition creates a combiner over the shared accumulator
        // structure.
        val c = new Combiner(fieldAccumulators)
        c.mergeValue(f)
        c
      },
      (c: Combiner, f: Feature) => {
        c.mergeValue(f)
        c
      },
      (c1: Combiner, c2: Combiner) => {
        // Merges c2 into c1 in place and returns c1 as the combined result.
        c1.mergeCombiner(c2)
        c1
      }
    ).collect.headOption.map { case (_, combiner) =>

      messages.info(s"Total Record Count: ${combiner.totalRecordCount}")

      val geometry = metadata.geometryType.map { gt =>
        messages.info("Geometry Statistics: ")
        messages.info(s"  Non-empty Geometries: ${combiner.nonEmptyGeometries}")
        val extent = combiner.extent
        // When no geometry was non-empty the extent stays empty, so only its message is skipped;
        // GeometryStatistics is still built with the empty envelope.
        if (!Geometry.isNullOrEmpty(extent)) {
          messages.info(s"  Spatial Extent: XMin = ${extent.getXMin}, YMin = ${extent.getYMin}, XMax = ${extent.getXMax}, YMax = ${extent.getYMax}")
        }
        GeometryStatistics(gt.toString, metadata.sref, combiner.nonEmptyGeometries, combiner.extent)
      }

      val time = metadata.timeType.map { tt =>
        messages.info("Time Statistics: ")
        messages.info(s"  Non-empty Times: ${combiner.nonEmptyTimes}")
        val interval = combiner.timeInterval
        if (!Time.isNullOrEmpty(interval)) {
          messages.info(s"  Temporal Extent: StartTime = ${interval.start.toFormattedString}, EndTime = ${interval.end.toFormattedString}")
        }
        TimeStatistics(tt.toString, combiner.nonEmptyTimes, combiner.timeInterval)
      }

      // Attributes and accumulator lists pair by position, giving e.g. "pop" ->
      // Map("countNonEmpty" -> 12, "min" -> 3, "max" -> 90, "average" -> 41.5).
      val fields = metadata.attributes.zip(combiner.fieldAccumulators).map { case (field, accumulators) =>
        messages.info(s"  ${field.name}")
        val statsForField = HashMap.empty[String,Any]
        // Index 0 is always Count; its result is converted with longValue.
        accumulators.head.getResult match {
          case n: Number =>
            messages.info(s"    Non-empty Values: ${n.longValue}")
            statsForField += "countNonEmpty" -> n.longValue
            // Summary statistics for numeric fields
            if (field.dataType.isInstanceOf[NumericDataType]) {
              // Indexes 1, 2 and 3 follow the Min, Max, Mean order used when the statistics were
              // built.
              accumulators(1).getResult match {
                case min: Number =>
                  messages.info(s"    Min Value: $min")
                  statsForField += "min" -> min
              }
              accumulators(2).getResult match {
                case max: Number =>
                  messages.info(s"    Max Value: $max")
                  statsForField += "max" -> max
              }
              accumulators(3).getResult match {
                case avg: Number =>
                  messages.info(s"    Average Value: $avg")
                  statsForField += "average" -> avg
              }
            }
        }
        (field.name, statsForField.toMap)
      }.toMap

      val datasetStatistics = DatasetStatistics(
        combiner.totalRecordCount,
        geometry,
        time,
        fields
      )

      // Custom serializers let the Interval, Envelope and SpatialReference values inside the case
      // classes be written as JSON.
      implicit val formats = DefaultFormats + intervalSerializer + new GeometrySerializer + new SpatialReferenceSerializer

      // When the schema has no geometry or time, the None options are left out of the JSON.
      Serialization.writePretty(datasetStatistics)

    }.getOrElse("")
  }

  /**
   * Writes an Interval as its start and end in milliseconds, e.g. 1000 to 5000 becomes
   * {"start":1000,"end":5000}.
   */
  private object intervalSerializer extends CustomSerializer[Interval](format => (
    {
      case value =>
        ???
    },
    {
      case interval: Interval =>
        // An empty interval becomes JNothing, so the temporalExtent field is dropped from the
        // output rather than written as null.
        if (interval.isEmpty) JNothing else JObject(
          JField("start", JInt(interval.start.milliseconds)),
          JField("end", JInt(interval.end.milliseconds))
        )
    }
    ))

}
