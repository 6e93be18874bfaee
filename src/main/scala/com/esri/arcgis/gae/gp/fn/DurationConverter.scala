/*
 * Splits a Duration into a long count and a unit name, in that parameter order. The unit name is
 * limited to a coded domain of eight time units. read passes the unit text to Duration unchanged,
 * while write derives the text from TimeUnit.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.gp.GPAdapterContext
import com.esri.arcgis.geodatabase.IGPValue
import com.esri.arcgis.geoprocessing.{GPCodedValueDomain, GPLong, GPLongType, GPString, GPStringType}
import com.esri.arcgis.st.time.{Duration, TimeUnit}

class DurationConverter extends GPInputValueConverter[Duration] with GPOutputValueConverter[Duration] {
  def createGPTypes(domains: Seq[Domain[Duration]]): Seq[GPType] = Seq(
    GPType(new GPLongType, new GPLong),
    GPType(new GPStringType, new GPString, nameSuffix = Seq("unit"), domain = Some(unitDomain))
  )

  def read(ctx: GPAdapterContext, gpValues: Seq[IGPValue]): Option[Duration] = {
    // Returns None only when both parameters are empty. Otherwise both values are read as they
    // stand and handed to Duration.
    if (gpValues.forall(_.isEmpty)) None else {
      val scalarValue = gpValues(0).asInstanceOf[GPLong]
      val unitValue = gpValues(1).asInstanceOf[GPString]
      val scalar = scalarValue.IGPLong_getValue
      val unit = unitValue.getValue
      Some(Duration(scalar, unit))
    }
  }

  /**
   * Built lazily, once per converter. Each unit name is added as both code and value.
   */
  private lazy val unitDomain = {
    val values = Seq("Years", "Months", "Weeks", "Days", "Hours", "Minutes", "Seconds", "Milliseconds")
    val domain = new GPCodedValueDomain
    values.foreach { v =>
      domain.addStringCode(v, v)
    }
    domain
  }

  def write(ctx: GPAdapterContext, gpValues: Seq[IGPValue], value: Duration): Unit = {
    val scalarValue = gpValues(0).asInstanceOf[GPLong]
    val unitValue = gpValues(1).asInstanceOf[GPString]
    // The scalar is narrowed with toInt for the GPLong. The unit name is formatted for the fixed
    // count 2L, not for the value's own scalar.
    scalarValue.setValue(value.scalar.toInt)
    unitValue.setValue(TimeUnit.formatNameForScalar(value.unit, 2L))
  }
}
