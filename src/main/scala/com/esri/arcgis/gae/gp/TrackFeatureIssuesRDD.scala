/*
 * Wraps a feature RDD so that features pass through unchanged while each partition records
 * geometry and time problems into a shared accumulable, keyed by the enumeration in the companion.
 * The apply method builds the wrapper and hands cleanup.onSuccess a block that reads the
 * accumulated map and turns each key into a warning, followed by any recorded feature texts. The
 * map fills only as the wrapped RDD's partitions are computed.
 */
package com.esri.arcgis.gae.gp

import com.esri.arcgis.gae.Feature
import com.esri.arcgis.gae.rdd.{FeatureMetadata, FeatureRDD, WrappedFeatureRDD}
import com.esri.arcgis.gae.util.MessageAggregator
import com.esri.arcgis.st.geometry.GeometryType
import com.esri.arcgis.st.time.TimeType
import org.apache.spark.{Accumulable, Partition, Partitioner, TaskContext}

class TrackFeatureIssuesRDD (@transient prev: FeatureRDD,
                             messageAggregator: Accumulable[MessageAggregator, (Any, String)]
                            ) extends WrappedFeatureRDD (prev, prev.metadata) {
  import TrackFeatureIssuesRDD.AggregateMessageKey._
  // must preserve partitioning since no shuffle is performed
  override val partitioner: Option[Partitioner] = firstParent[Feature].partitioner
  /**
   * None here, or for timeType, switches that whole group of checks off.
   */
  val geometryType: Option[GeometryType] = metadata.geometryType
  val timeType: Option[TimeType] = metadata.timeType

  /**
   * Counts carry over unchanged because compute emits every parent feature one for one.
   */
  override def fastCount: Option[Long] = prev.fastCount
  override def estimateCount: Option[Long] = prev.estimateCount

  // passes features through unchanged, recording geometry and time issues
  override def compute(split: Partition, context: TaskContext): Iterator[Feature] = {
    // The map is lazy, so nothing is recorded until the iterator is consumed. The else-if chains
    // add at most one geometry key and one time key per feature; a feature with null geometry and
    // empty time adds GEOMETRY_NULL and TIME_EMPTY.
    firstParent[Feature].iterator(split, context).map { f =>
      if (geometryType.isDefined) {
        val expectedGeometryType = geometryType.get
        // Only the null cases pass the feature's text; the other cases pass null.
        if (f.geometry eq null) messageAggregator += (GEOMETRY_NULL, f.toString)
        else if (f.geometry.isEmpty) messageAggregator += (GEOMETRY_EMPTY, null)
        else if (f.geometry.getType != expectedGeometryType) messageAggregator += (GEOMETRY_TYPE_MISMATCH, null)
      }

      if (timeType.isDefined) {
        val expectedTimeType = timeType.get
        if (f.time eq null) messageAggregator += (TIME_NULL, f.toString)
        else if (f.time.isEmpty) messageAggregator += (TIME_EMPTY, null)
        else if (f.time.timeType != expectedTimeType) messageAggregator += (TIME_TYPE_MISMATCH, null)
      }

      f
    }
  }
}

object TrackFeatureIssuesRDD extends Serializable {
  object AggregateMessageKey extends Enumeration {
    val GEOMETRY_NULL, GEOMETRY_EMPTY, GEOMETRY_TYPE_MISMATCH,
        TIME_NULL, TIME_EMPTY, TIME_TYPE_MISMATCH = Value
  }
  import AggregateMessageKey._

  def apply(paramName: String,
            @transient features: FeatureRDD,
            @transient messages: MessageManager,
            @transient cleanup: CleanupManager): Option[FeatureRDD] = {
    val messageAggregator = MessageAggregator(features.gaContext)
    val trackedFeatures = new TrackFeatureIssuesRDD(features, messageAggregator)

    cleanup.onSuccess {
      // handle errors/warnings
      val issues = messageAggregator.value.map
      // Gives one general warning, then one warning per distinct key.
      if (issues.nonEmpty) {
        messages.warn(ClientMessages.DATASET_POSSIBLE_ISSUES(paramName))
        issues.foreach{ case (key, stats) =>
          messages.warn(key match {
            case GEOMETRY_TYPE_MISMATCH =>
              ClientMessages.DATASET_GEOMETRY_TYPE_MISMATCH(FeatureMetadata.toFeatureSchema(features.metadata).geometry.map(_.toString).orNull)
            // Null and empty share one message.
            case GEOMETRY_NULL | GEOMETRY_EMPTY =>
              ClientMessages.DATASET_GEOMETRY_MISSING
            case TIME_TYPE_MISMATCH =>
              ClientMessages.DATASET_TIME_TYPE_MISMATCH(features.metadata.timeType.map(_.toString).orNull)
            case TIME_NULL | TIME_EMPTY => ClientMessages.DATASET_TIME_MISSING
          })

          // Null text entries, such as those added by empty or mismatch cases, are skipped.
          if (stats.texts ne null) stats.texts.foreach { t =>
            if (t ne null) messages.info("      > " + t)
          }
        }
      }
    }

    // Always returns Some.
    Some(trackedFeatures)
  }
}
