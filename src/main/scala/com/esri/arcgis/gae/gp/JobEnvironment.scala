/*
 * Holds one job's settings: processing and output spatial references, a free-form control map, a
 * processing extent and an aggregation-styles flag. The nested control object reads typed values
 * from the map, falling back to a caller's default. The companion exposes the same fields through
 * whatever getOption yields, giving None or an empty map when it yields nothing.
 */
package com.esri.arcgis.gae.gp

import com.esri.arcgis.st.geometry.MapEnvelope
import com.esri.arcgis.st.util.HasScope
import com.esri.core.geometry.SpatialReference
import scala.util.Try

case class JobEnvironment(processSR: Option[SpatialReference],
                          outSR: Option[SpatialReference],
                          controlMap: Map[String, Any],
                          processExtent: Option[MapEnvelope],
                          defaultAggregationStyles: Option[Boolean]) extends HasScope[JobEnvironment] {

  object control {
    def apply(key: String): Option[Any] = controlMap.get(key)

    /**
     * Any stored value is accepted through toString, so an Int 5 returns "5".
     */
    def getString(key: String, default: String): String = controlMap.get(key) match {
      case Some(x) => x.toString
      case _ => default
    }

    // String values are parsed; unparsable ones fall back to the default
    def getBoolean(key: String, default: Boolean): Boolean = controlMap.get(key) match {
      case Some(x: Boolean) => x
      // toBoolean accepts only "true" or "false" in any letter case, so "yes" returns the default.
      case Some(x: String) => Try(x.toBoolean).getOrElse(default)
      case _ => default
    }

    def getInt(key: String, default: Int): Int = controlMap.get(key) match {
      case Some(x: Int) => x
      // "42" gives 42, but " 42", "4.2" or a stored Long fall through to the default.
      case Some(x: String) => Try(x.toInt).getOrElse(default)
      case _ => default
    }
  }

}

object JobEnvironment extends HasScope.Companion[JobEnvironment] {
  override def isSingleton: Boolean = true

  def processSR: Option[SpatialReference] = getOption.flatMap(_.processSR)

  def outSR: Option[SpatialReference] = getOption.flatMap(_.outSR)

  /**
   * Returns an empty map rather than None, so callers can look keys up directly.
   */
  def controlMap: Map[String, Any] = getOption.map(_.controlMap).getOrElse(Map.empty)

  def processExtent: Option[MapEnvelope] = getOption.flatMap(_.processExtent)

  def aggregationStyles: Option[Boolean] = getOption.flatMap(_.defaultAggregationStyles)

}
