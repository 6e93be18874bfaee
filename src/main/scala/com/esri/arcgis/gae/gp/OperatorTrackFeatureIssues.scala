/*
 * Passes features through unchanged while checking each one's geometry and time against the
 * schema's declared types, and reports each problem to the current operator error handler as a
 * string key. The companion's apply runs the operator over an RDD with an accumulating,
 * never-failing error mode. After the job succeeds, it turns each accumulated key into a user
 * warning.
 */
package com.esri.arcgis.gae.gp

import com.esri.arcgis.gae.{Feature, UserMessages}
import com.esri.arcgis.gae.op._
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.st._
import com.esri.arcgis.st.op.{BatchFeatureOperator, OperatorErrorHandler, OperatorErrorMode}

class OperatorTrackFeatureIssues(prevSchema: FeatureSchema) extends BatchFeatureOperator {
  import OperatorTrackFeatureIssues._

  protected override def transformSchema() = prevSchema

  override def changesCount: PossibleChange = PossibleChange.NoChange

  override def changesSpatialExtent: PossibleChange = PossibleChange.NoChange

  override def changesTemporalExtent: PossibleChange = PossibleChange.NoChange

  /**
   * The map is lazy on an iterator, so the checks run only as downstream code consumes the
   * features.
   */
  override def execute(batch: TraversableOnce[Feature]) = {

    val errorHandler = OperatorErrorHandler.get()

    batch.map { feature =>
      // A check runs only when the schema declares the type. Null is tested before isEmpty so that
      // isEmpty is never called on null. Each feature raises at most one geometry key and one time
      // key.
      prevSchema.geometryType.foreach { geometryType =>
        if (feature.geometry == null) errorHandler.handleError(GeometryNull)
        else if (feature.geometry.isEmpty) errorHandler.handleError(GeometryEmpty)
        else if (feature.geometry.getType != geometryType) errorHandler.handleError(GeometryTypeMismatch)
      }
      prevSchema.timeType.foreach { timeType =>
        if (feature.time == null) errorHandler.handleError(TimeNull)
        else if (feature.time.isEmpty) errorHandler.handleError(TimeEmpty)
        else if (feature.time.timeType != timeType) errorHandler.handleError(TimeTypeMismatch)
      }
      feature
    }
  }
}

object OperatorTrackFeatureIssues extends Serializable {

  /**
   * Each key raised by execute has a matching case in apply.
   */
  val GeometryNull = "GEOMETRY_NULL"
  val GeometryEmpty = "GEOMETRY_EMPTY"
  val GeometryTypeMismatch = "GEOMETRY_TYPE_MISMATCH"
  val TimeNull = "TIME_NULL"
  val TimeEmpty = "TIME_EMPTY"
  val TimeTypeMismatch = "TIME_TYPE_MISMATCH"

  /**
    * Validates feature geometry and time.
    *
    * @param paramName Name of the parameter.
    * @param features Set of features.
    * @param messages GP messages.
    * @param cleanup Cleanup manager.
    * @return Tracked features.
    */
  def apply(paramName: String,
            features: FeatureRDD,
            messages: UserMessages,
            cleanup: CleanupManager): FeatureRDD = {

    // With FailNever, errors are recorded rather than thrown, so features with issues still reach
    // the output.
    val errorMode = AccumulatingErrorMode(features.sparkContext, OperatorErrorMode.FailNever)
    val op = new OperatorTrackFeatureIssues(features.featureSchema)
    val trackedFeatures = STOperatorSparkRunner.execute(features, op, errorMode)

    // The accumulated errors are read only after success, once the job has filled them.
    cleanup.onSuccess {
      val issues = errorMode.accumulatedErrors
      if (issues.nonEmpty) {
        messages.warn(ClientMessages.DATASET_POSSIBLE_ISSUES(paramName))
        issues.foreach { e =>
          e.key match {
            case TimeNull | TimeEmpty =>
              messages.warn(ClientMessages.DATASET_TIME_MISSING)
            case TimeTypeMismatch =>
              messages.warn(ClientMessages.DATASET_TIME_TYPE_MISMATCH(
                features.featureSchema.timeType.map(_.toString).orNull))
            case GeometryNull | GeometryEmpty =>
              messages.warn(ClientMessages.DATASET_GEOMETRY_MISSING)
            case GeometryTypeMismatch =>
              messages.warn(ClientMessages.DATASET_GEOMETRY_TYPE_MISMATCH(
                features.featureSchema.geometry.map(_.toString).orNull))
          }
        }
      }
    }

    trackedFeatures
  }
}
