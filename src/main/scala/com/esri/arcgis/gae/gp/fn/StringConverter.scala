/*
 * Maps a Scala String to one GPString parameter, optionally with a coded value list taken from the
 * declared domains.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.geoprocessing.{GPCodedValueDomain, GPString, GPStringType}

class StringConverter extends SimpleGPValueConverter[String, GPString] {
  def createGPType(domains: Seq[Domain[String]]): (GPStringType, GPString, Option[GPCodedValueDomain]) = {
    // Only the first CodedValueListDomain is used, and other domain kinds are ignored. Each
    // value's toString becomes both code and value. With no such domain, the parameter has none.
    val gpDomain = domains.find(_.isInstanceOf[CodedValueListDomain[_]]).map(_.asInstanceOf[CodedValueListDomain[String]]).map { domain =>
      val gpTempDomain = new GPCodedValueDomain
      for (v <- domain.values) {
        gpTempDomain.addStringCode(v.toString, v.toString)
      }
      gpTempDomain
    }
    (new GPStringType, new GPString, gpDomain)
  }

  def writeGPValue(gpValue: GPString, value: String): Unit = gpValue.setValue(value)

  def readGPValue(gpValue: GPString): String = gpValue.getValue
}
