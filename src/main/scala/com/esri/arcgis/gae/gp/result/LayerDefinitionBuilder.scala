/*
 * Defines the contract for turning a written result dataset into a layer definition, plus shared
 * helpers for time-slider step sizes and renderer colors. Implementers return a LayerDefinition
 * that pairs a DatasetType with a JSON definition, and may use the extents and schema recorded in
 * ResultWriteInfo from the last write.
 */
package com.esri.arcgis.gae.gp.result

import com.esri.arcgis.gae.gp.renderer.Color
import com.esri.arcgis.gae.gp.renderer.DrawingInfo
import com.esri.arcgis.gae.gp.result.LayerDefinitionBuilder.DatasetType
import com.esri.arcgis.st.geometry.Envelope
import com.esri.arcgis.st.time.Duration
import com.esri.arcgis.st.time.Interval
import com.esri.arcgis.st.time.TimeUnit
import org.json4s.JValue

import scala.util.Random
import com.esri.arcgis.st.FeatureSchema

trait LayerDefinitionBuilder {

  /**
   * lastWriteInfo defaults to None, so callers without write statistics can still build a
   * definition.
   */
  def buildLayerDefinition(datasetName: String,
                           layerName: String,
                           drawingInfo: Option[DrawingInfo],
                           lastWriteInfo: Option[ResultWriteInfo] = None): LayerDefinition

  // picks the first time unit that fits at least numSteps times into the interval, falling back to one hour
  protected def calcTimeStep(interval: Interval, numSteps: Int = 20): Duration = {
    val startMillis = interval.start.milliseconds
    val endMillis = interval.end.milliseconds
    val unit = TimeUnit.values.find { tu =>
      Duration(1, tu).durationsBetween(startMillis, endMillis) >= numSteps
    }
    unit.map { u =>
      val oneSteps = Duration(1, u).durationsBetween(startMillis, endMillis)
      // Divides the unit count by numSteps, so numSteps of the returned step roughly span the
      // interval.
      Duration(oneSteps / numSteps, u)
    }.getOrElse(Duration.hours(1))
  }

  private val fillColors = Seq(Color(255, 0, 0, 255), Color(0, 255, 0, 255), Color(0, 0, 255, 255))
  /**
   * Picks one of three opaque colors at random, so repeated calls may return different colors.
   */
  protected def randomFillColor = fillColors(Random.nextInt(fillColors.length))
  protected def strokeColor = Color.fromJavaColor(java.awt.Color.DARK_GRAY)
  protected def defaultFillColor = Color(0, 100, 255, 94) // light blue
  protected def defaultStrokeColor = Color(110, 110, 110, 255) // medium gray
}

object LayerDefinitionBuilder {

  /**
   * typeString holds the display label of the dataset kind.
   */
  sealed abstract class DatasetType(val typeString: String)
  object DatasetType {
    case object FeatureLayer extends DatasetType("Feature Layer")
    case object Table extends DatasetType("Table")
  }

}

case class ResultWriteInfo(spaceExtent: Option[Envelope], timeExtent: Option[Interval], resultSchema: Option[FeatureSchema])

case class LayerDefinition(datasetType: DatasetType, jsonDefinition: JValue)
