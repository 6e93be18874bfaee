// Stand-in for the analytics engine's track incident operator (com.esri.arcgis.st.op.tracks).
package com.esri.arcgis.st.op.tracks

import com.esri.arcgis.st.op.tracks.OperatorFindTrackIncidents.IncidentExpressionDefinition
import com.esri.arcgis.st.{Feature, FeatureSchema}

/**
  * Marks, along each time-ordered track, the features where an incident is in progress: from where
  * its start condition holds until its end condition holds (or the start condition stops holding).
  * With `returnIncidentsOnly`, only those features are returned.
  */
class OperatorFindTrackIncidents(val inputSchema: FeatureSchema,
                                 val definitions: Seq[IncidentExpressionDefinition],
                                 val returnIncidentsOnly: Boolean) extends TrackOperator {

  override def outputSchema: FeatureSchema =
    throw new UnsupportedOperationException("not done yet: OperatorFindTrackIncidents schema")

  override def executeTrack(track: Seq[Feature]): TraversableOnce[Feature] =
    throw new UnsupportedOperationException("not done yet: OperatorFindTrackIncidents")
}

object OperatorFindTrackIncidents {

  /** A named incident: Arcade start condition and optional end condition. */
  case class IncidentExpressionDefinition(name: String, startCondition: String, endCondition: Option[String])
}
