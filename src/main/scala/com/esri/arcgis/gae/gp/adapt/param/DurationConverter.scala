/*
 * Converts a Duration to and from a pair of geoprocessing values: a long scalar and a unit string
 * limited to a coded-value domain of unit names. The order declared in createGPTypes, scalar first
 * and unit second, is the index order that read and write rely on.
 */
package com.esri.arcgis.gae.gp.adapt.param

import com.esri.arcgis.gae.gp.GPAdapterContext
import com.esri.arcgis.gae.gp.fn.{Domain, GPType}
import com.esri.arcgis.geodatabase.IGPValue
import com.esri.arcgis.geoprocessing.{GPCodedValueDomain, GPLong, GPLongType, GPString, GPStringType}
import com.esri.arcgis.st.time.{Duration, TimeUnit}

class DurationConverter
  extends GPInputValueConverter[Duration]
    with GPOutputValueConverter[Duration] {

  def createGPTypes(domains: Seq[Domain[Duration]]) = Seq(
    GPType(new GPLongType, new GPLong),
    GPType(new GPStringType, new GPString, nameSuffix = Seq("unit"),
      gpDomain = Some(unitDomain))
  )

  def read(ctx: GPAdapterContext, gpValues: Seq[IGPValue]) = {
    // When every value is empty there is no duration; otherwise both slots are read.
    if (gpValues.forall(_.isEmpty)) None
    else {
      val scalar = gpValues(0).asInstanceOf[GPLong].IGPLong_getValue
      val unit = gpValues(1).asInstanceOf[GPString].getValue
      Some(Duration(scalar, unit))
    }
  }

  def write(ctx: GPAdapterContext, gpValues: Seq[IGPValue], value: Duration): Unit = {
    gpValues(0).asInstanceOf[GPLong].setValue(value.scalar.toInt)
    gpValues(1).asInstanceOf[GPString].setValue(TimeUnit.formatNameForScalar(value.unit, 2L))
  }

  /**
   * Built once on first use, then the same domain instance is reused by each unit parameter this
   * converter creates.
   */
  private lazy val unitDomain = {
    val values = Seq("Years", "Months", "Weeks", "Days", "Hours", "Minutes", "Seconds", "Milliseconds")
    val domain = new GPCodedValueDomain
    values foreach { v => domain.addStringCode(v, v) }
    domain
  }
}
