// Stand-in for the analytics engine's single-incident track detector (com.esri.arcgis.st.spark.tracks).
package com.esri.arcgis.st.spark.tracks

import com.esri.arcgis.st.FeatureSchema
import com.esri.arcgis.st.spark.FeatureSchemaRDD
import com.esri.arcgis.st.spark.tracks.OperatorIncidentDetector.IncidentCondition

/**
  * Along each track (features grouped by `trackFields`, in time order), an incident starts where
  * `start` holds and lasts until `end` holds; returns all features with incident fields, or only the
  * incident features.
  */
class OperatorIncidentDetector(val inputSchema: FeatureSchema,
                               val geofenceSchema: FeatureSchema,
                               val trackFields: Seq[String],
                               val start: IncidentCondition,
                               val end: IncidentCondition,
                               val returnIncidentsOnly: Boolean) extends Serializable {

  def execute(features: FeatureSchemaRDD, geofences: FeatureSchemaRDD): FeatureSchemaRDD =
    throw new UnsupportedOperationException("not done yet: OperatorIncidentDetector")
}

object OperatorIncidentDetector {

  /** A condition made of an optional geofence relation, geofence filter and Arcade expression. */
  class IncidentCondition(val geofenceRelation: Option[String],
                          val geofenceFilter: Option[String],
                          val expression: Option[String]) extends Serializable
}
