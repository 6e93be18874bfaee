// Stand-in for the analytics engine's operator runners on Spark (com.esri.arcgis.gae.op).
package com.esri.arcgis.gae.op

import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.st.op.tracks.{TrackOperator, Tracks}
import com.esri.arcgis.st.op.tracks.split.SplitMethod
import com.esri.arcgis.st.op.{FeatureOperator, OperatorErrorHandler, OperatorErrorMode}
import org.apache.spark.SparkContext
import org.apache.spark.util.CollectionAccumulator

import scala.collection.JavaConverters._

/** A per-feature error an operator reported: its key (a string or message code) and exception. */
case class AccumulatedError(key: Any, exception: Throwable)

/**
 * An [[OperatorErrorMode]] whose errors are collected, across all tasks, in a Spark accumulator of
 * the driver; read `accumulatedErrors` after the job has run.
 */
class AccumulatingErrorMode private(val mode: OperatorErrorMode,
                                    accumulator: CollectionAccumulator[AccumulatedError]) extends Serializable {

  /** The errors reported so far. */
  def accumulatedErrors: Seq[AccumulatedError] = accumulator.value.asScala.toList

  /** A handler for one task: records each error here and applies the mode. */
  def newHandler(): OperatorErrorHandler.ModeErrorHandler =
    OperatorErrorHandler.forMode(mode)((key, e) => accumulator.add(AccumulatedError(key, e)))
}

object AccumulatingErrorMode {
  def apply(sc: SparkContext, mode: OperatorErrorMode): AccumulatingErrorMode =
    new AccumulatingErrorMode(mode, sc.collectionAccumulator[AccumulatedError]("operator errors"))
}

/** Runs feature operators over the partitions, or the tracks, of a feature RDD. */
object STOperatorSparkRunner {

  /** `operator` applied to each partition's features; per-feature errors fail the job. */
  def execute(features: FeatureRDD, operator: FeatureOperator): FeatureRDD =
    FeatureRDD(features.gaContext, features.mapPartitions { batch =>
      OperatorErrorHandler.clear()
      operator.execute(batch).toIterator
    }, operator.outputSchema)

  /** `operator` applied to each partition's features, with errors handled by `errorMode`. */
  def execute(features: FeatureRDD, operator: FeatureOperator, errorMode: AccumulatingErrorMode): FeatureRDD =
    FeatureRDD(features.gaContext, features.mapPartitions { batch =>
      val handler = errorMode.newHandler()
      OperatorErrorHandler.set(handler)
      operator.execute(batch.map { feature => handler.featureProcessed(); feature }).toIterator
    }, operator.outputSchema)

  /**
   * `operator` applied to each track: the features grouped by `trackFields`, ordered by time and
   * cut by `splitMethods`; per-feature errors fail the job.
   */
  def executeTrackOperator(features: FeatureRDD, trackFields: Seq[String], splitMethods: Iterable[SplitMethod],
                           operator: TrackOperator): FeatureRDD =
    executeTracks(features, trackFields, splitMethods, operator, None)

  /** As above, with errors handled by `errorMode`. */
  def executeTrackOperator(features: FeatureRDD, trackFields: Seq[String], splitMethods: Iterable[SplitMethod],
                           operator: TrackOperator, errorMode: AccumulatingErrorMode): FeatureRDD =
    executeTracks(features, trackFields, splitMethods, operator, Some(errorMode))

  private def executeTracks(features: FeatureRDD, trackFields: Seq[String], splitMethods: Iterable[SplitMethod],
                            operator: TrackOperator, errorMode: Option[AccumulatingErrorMode]): FeatureRDD = {
    val tracks = Tracks.group(features, features.featureSchema, trackFields, splitMethods)
    FeatureRDD(features.gaContext, tracks.mapPartitions { batch =>
      val handler = errorMode.map(_.newHandler())
      handler.fold(OperatorErrorHandler.clear())(OperatorErrorHandler.set)
      batch.flatMap { track =>
        handler.foreach(h => track.foreach(_ => h.featureProcessed()))
        operator.executeTrack(track)
      }
    }, operator.outputSchema)
  }
}
