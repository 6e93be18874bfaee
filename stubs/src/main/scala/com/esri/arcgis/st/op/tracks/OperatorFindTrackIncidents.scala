// Stand-in for the analytics engine's track incident operator (com.esri.arcgis.st.op.tracks).
package com.esri.arcgis.st.op.tracks

import com.esri.arcgis.st.op.tracks.OperatorFindTrackIncidents.IncidentExpressionDefinition
import com.esri.arcgis.st.{Feature, FeatureSchema}

/**
 * Marks, along each time-ordered track, the features where an incident is in progress: from where
 * its start condition holds until its end condition holds (or the start condition stops holding).
 * With `returnIncidentsOnly`, only those features are returned. No tool of the toolboxes runs it,
 * and it is not supported here.
 */
class OperatorFindTrackIncidents(inputSchema: FeatureSchema,
                                 definitions: Seq[IncidentExpressionDefinition],
                                 returnIncidentsOnly: Boolean) extends TrackOperator {

  override def outputSchema: FeatureSchema =
    throw new UnsupportedOperationException("Finding track incidents is not supported")

  override def executeTrack(track: Seq[Feature]): TraversableOnce[Feature] =
    throw new UnsupportedOperationException("Finding track incidents is not supported")
}

object OperatorFindTrackIncidents {

  /** A named incident: start condition and optional end condition. */
  case class IncidentExpressionDefinition(name: String, startCondition: String, endCondition: Option[String])
}
