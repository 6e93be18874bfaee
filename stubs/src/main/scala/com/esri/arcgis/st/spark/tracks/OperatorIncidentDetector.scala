// Stand-in for the analytics engine's single-incident track detector (com.esri.arcgis.st.spark.tracks).
package com.esri.arcgis.st.spark.tracks

import com.esri.arcgis.st.arcade.{Arcade, ArcadeFunction, FeatureArgument}
import com.esri.arcgis.st.op.tracks.Tracks
import com.esri.arcgis.st.spark.FeatureSchemaRDD
import com.esri.arcgis.st.spark.tracks.OperatorIncidentDetector.IncidentCondition
import com.esri.arcgis.st.{Attribute, AttributeDataType, FeatureSchema}

/**
 * Along each track (features grouped by `trackFields`, in time order), an incident starts at a
 * feature where `start` holds and goes on until a feature where `end` holds (without an end
 * condition: until the start condition no longer holds); that feature ends it. Each feature gets
 * `IncidentType` ("Started", "OnGoing", "Ended", or null outside incidents) and `IncidentDuration`
 * (milliseconds since the incident's start). Returns all features, or only the incident features.
 * The conditions are compiled when the detector is built. Geofence conditions are not supported.
 */
class OperatorIncidentDetector(val inputSchema: FeatureSchema,
                               geofenceSchema: FeatureSchema,
                               val trackFields: Seq[String],
                               val start: IncidentCondition,
                               val end: IncidentCondition,
                               val returnIncidentsOnly: Boolean) extends Serializable {

  private def compile(condition: IncidentCondition): Option[ArcadeFunction[Boolean]] = {
    if (condition.geofenceRelation.isDefined || condition.geofenceFilter.isDefined)
      throw new UnsupportedOperationException("Geofence incident conditions are not supported")
    condition.expression.map(e => Arcade.function(e)
      .argument(FeatureArgument.DefaultFeatureArgumentName, new FeatureArgument(inputSchema)).buildCondition())
  }

  private val startCondition = compile(start).getOrElse(throw new IllegalArgumentException("A start condition is required"))
  private val endCondition = compile(end)

  val outputSchema: FeatureSchema = inputSchema.copy(attributes = inputSchema.attributes ++ Seq(
    Attribute(inputSchema.findUniqueName("IncidentType"), AttributeDataType.String),
    Attribute(inputSchema.findUniqueName("IncidentDuration"), AttributeDataType.Int64)))

  def execute(features: FeatureSchemaRDD, geofences: FeatureSchemaRDD): FeatureSchemaRDD = {
    val out = Tracks.group(features, inputSchema, trackFields, Nil).flatMap { track =>
      var startedAt = -1L // start time of the incident in progress, -1 for none
      val marked = track.indices.map { i =>
        val t = Tracks.start(track(i).time)
        val kind =
          if (startedAt < 0) {
            if (startCondition.inTrack(track, i)) { startedAt = t; "Started" } else null
          } else if (endCondition.fold(!startCondition.inTrack(track, i))(_.inTrack(track, i))) "Ended"
          else "OnGoing"
        val duration: Any = if (kind == null) null else t - startedAt
        if (kind == "Ended") startedAt = -1L
        track(i).withAttributesAppended(Array[Any](kind, duration))
      }
      if (returnIncidentsOnly) marked.filter(_.attributes(inputSchema.attributes.size) != null) else marked
    }
    FeatureSchemaRDD(out, outputSchema)
  }
}

object OperatorIncidentDetector {

  /** A condition made of an optional geofence relation, geofence filter and expression expression. */
  class IncidentCondition(val geofenceRelation: Option[String],
                          val geofenceFilter: Option[String],
                          val expression: Option[String]) extends Serializable
}
