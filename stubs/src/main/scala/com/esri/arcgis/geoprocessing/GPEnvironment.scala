// Stand-in for the host's GP environment settings (com.esri.arcgis.geoprocessing).
package com.esri.arcgis.geoprocessing

import com.esri.arcgis.geodatabase.IGPValue

import scala.collection.mutable

/** One GP environment setting (e.g. "scratchWorkspace"). */
trait IGPEnvironment {
  /** The value, or null when the setting is not set. */
  def getValue(): IGPValue
}

/** A GP environment setting. */
class GPEnvironment(value: IGPValue) extends IGPEnvironment {
  override def getValue(): IGPValue = value
}

/** The GP environment settings of a tool run. */
trait IGPEnvironmentManager {
  /** The setting with the name; a setting that was never set has a null value. */
  def findEnvironment(name: String): IGPEnvironment
}

/** GP environment settings held by name, set by the host before a tool runs. */
class GPEnvironmentManager extends IGPEnvironmentManager {
  private val values = mutable.LinkedHashMap[String, IGPValue]()

  def setEnvironment(name: String, value: IGPValue): Unit = synchronized(values(name) = value)

  override def findEnvironment(name: String): IGPEnvironment =
    new GPEnvironment(synchronized(values.getOrElse(name, null)))
}
