/*
 * Carries a Distance across two GP parameters: a double for the magnitude and a string for the
 * unit, with the string limited to a coded domain of six unit names. read turns the name into a
 * numeric unit ID and write turns the ID back into a name, so both match tables must list the same
 * six pairs. Positions in gpValues follow the order createGPTypes returns them: magnitude at 0,
 * unit at 1.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.gp.GPAdapterContext
import com.esri.arcgis.geodatabase.IGPValue
import com.esri.arcgis.geoprocessing.{GPCodedValueDomain, GPDouble, GPDoubleType, GPString, GPStringType}
import com.esri.arcgis.st.geometry.Distance

class DistanceConverter extends GPInputValueConverter[Distance] with GPOutputValueConverter[Distance] {
  def createGPTypes(domains: Seq[Domain[Distance]]): Seq[GPType] = Seq(
    GPType(new GPDoubleType, new GPDouble),
    GPType(new GPStringType, new GPString, nameSuffix = Seq("unit"), domain = Some(unitDomain))
  )

  def read(ctx: GPAdapterContext, gpValues: Seq[IGPValue]): Option[Distance] = {
    if (gpValues.forall(_.isEmpty)) None else {
      val scalarValue = gpValues(0).asInstanceOf[GPDouble]
      val unitValue = gpValues(1).asInstanceOf[GPString]
      // The input counts as absent only when both parts are empty; if one part is filled and the
      // other is not, it is rejected as InvalidGPValue with no cause.
      if (scalarValue.isEmpty) throw new InvalidGPValue(scalarValue, null)
      if (unitValue.isEmpty) throw new InvalidGPValue(unitValue, null)
      val scalar = scalarValue.IGPDouble_getValue
      val value = unitValue.getValue
      // unit codes as used by the spatial reference unit IDs
      val unit = value match {
        case "Feet" => 9002
        case "Yards" => 9096
        case "Miles" => 9035
        case "Meters" => 9001
        case "Kilometers" => 9036
        case "NauticalMiles" => 9030
        // For example, (2.5, "Miles") yields Distance(2.5, 9035). Any name outside the domain list
        // throws IllegalArgumentException.
        case _ => throw new IllegalArgumentException(s"Invalid distance unit '$value'")
      }
      Some(new Distance(scalar, unit))
    }
  }

  /**
   * Built once per converter, on first use. Each name serves as both the code and its value.
   */
  private lazy val unitDomain = {
    val values = Seq("Feet", "Yards", "Miles", "Meters", "Kilometers", "NauticalMiles")
    val domain = new GPCodedValueDomain
    values.foreach { v =>
      domain.addStringCode(v, v)
    }
    domain
  }

  def write(ctx: GPAdapterContext, gpValues: Seq[IGPValue], value: Distance): Unit = {
    val scalarValue = gpValues(0).asInstanceOf[GPDouble]
    val unitValue = gpValues(1).asInstanceOf[GPString]
    scalarValue.setValue(value.distance)
    val unit = value.unit.map(_.getID) match {
      case Some(9002) => "Feet"
      case Some(9096) => "Yards"
      case Some(9035) => "Miles"
      case Some(9001) => "Meters"
      case Some(9036) => "Kilometers"
      case Some(9030) => "NauticalMiles"
      // A unit ID outside the six, or no unit at all (None), throws here. By then the magnitude
      // has already been written to gpValues(0).
      case unit => throw new IllegalArgumentException(s"Invalid distance unit '$unit'")
    }
    unitValue.setValue(unit)
  }
}
