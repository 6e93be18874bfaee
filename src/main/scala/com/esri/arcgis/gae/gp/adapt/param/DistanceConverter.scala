/*
 * Represents one Distance as two GP values: a GPDouble for the number and a GPString for the unit
 * name, declared in that order by createGPTypes. Both read and write index the value sequence by
 * position, so index 0 must stay the number and index 1 the unit. Unit names map to numeric
 * linear-unit IDs and back through two matching tables.
 */
package com.esri.arcgis.gae.gp.adapt.param

import com.esri.arcgis.gae.gp.GPAdapterContext
import com.esri.arcgis.gae.gp.fn.{Domain, GPType, InvalidGPValue}
import com.esri.arcgis.geodatabase.IGPValue
import com.esri.arcgis.geoprocessing._
import com.esri.arcgis.st.geometry.Distance

/**
  * Converts com.esri.arcgis.st.geometry.Distance to and from sequence of GPDouble (to hold distance) and
  * GPString (to hold distance unit).
  *
  */
class DistanceConverter extends GPInputValueConverter[Distance] with GPOutputValueConverter[Distance] {

  /**
   * A coded-value domain that limits the unit string to the six names that read and write
   * translate. It is built once, on first use.
   */
  lazy private val unitDomain = {
    val values = Seq("Feet", "Yards", "Miles", "Meters", "Kilometers", "NauticalMiles")
    val domain = new GPCodedValueDomain
    values.foreach(v => domain.addStringCode(v, v))
    domain
  }

  def createGPTypes(domains: Seq[Domain[Distance]]) = {
    val first = GPType(new GPDoubleType, new GPDouble)
    val second = GPType(new GPStringType, new GPString, Seq("unit"), gpDomain = Some(unitDomain))
    Seq(first, second)
  }

  def read(ctx: GPAdapterContext, gpValues: Seq[IGPValue]): Option[Distance] = {
    // If every value is empty, the parameter is unset and the result is None. If only one value is
    // filled, the checks below throw.
    if (gpValues.forall(_.isEmpty)) None
    else {
      val scalarValue = gpValues(0).asInstanceOf[GPDouble]
      val unitValue = gpValues(1).asInstanceOf[GPString]
      if (scalarValue.isEmpty) throw new InvalidGPValue(scalarValue, null)
      else if (unitValue.isEmpty) throw new InvalidGPValue(unitValue, null)
      else {
        val scalar = scalarValue.IGPDouble_getValue
        // well-known linear unit IDs
        val unit = unitValue.getValue match {
          case "Feet" => 9002
          case "Yards" => 9096
          case "Miles" => 9035
          case "Meters" => 9001
          case "Kilometers" => 9036
          case "NauticalMiles" => 9030
          case v => throw new IllegalArgumentException(s"Invalid distance unit '$v'")
        }
        Some(new Distance(scalar, unit))
      }
    }
  }

  def write(ctx: GPAdapterContext, gpValues: Seq[IGPValue], value: Distance): Unit = {
    val scalarValue = gpValues(0).asInstanceOf[GPDouble]
    val unitValue = gpValues(1).asInstanceOf[GPString]
    scalarValue.setValue(value.distance)
    // A Distance with no unit gives None here. That falls through to the last case and throws, as
    // does any ID outside the six.
    value.unit.map(_.getID) match {
      case Some(9002) =>
        unitValue.setValue("Feet")
      case Some(9096) =>
        unitValue.setValue("Yards")
      case Some(9035) =>
        unitValue.setValue("Miles")
      case Some(9001) =>
        unitValue.setValue("Meters")
      case Some(9036) =>
        unitValue.setValue("Kilometers")
      case Some(9030) =>
        unitValue.setValue("NauticalMiles")
      case unitId =>
        throw new IllegalArgumentException(s"Invalid distance unit '$unitId'")
    }
  }

}
