/*
 * Converts a string parameter, turning a coded value list domain, if one is given, into a GP coded
 * value domain.
 */
package com.esri.arcgis.gae.gp.adapt.param

import com.esri.arcgis.gae.gp.fn.{CodedValueListDomain, Domain}
import com.esri.arcgis.geoprocessing.{GPCodedValueDomain, GPString, GPStringType}

class StringConverter extends SimpleGPValueConverter[String, GPString] {
  def createGPType(domains: Seq[Domain[String]]) = {
    // Only the first coded value list domain is used; each of its values becomes a code whose name
    // and value are both its string form.
    val gpDomain = domains.find(_.isInstanceOf[CodedValueListDomain[_]]) map (_.asInstanceOf[CodedValueListDomain[String]]) map {
      domain =>
        val gpTempDomain = new GPCodedValueDomain
        domain.values foreach (v => gpTempDomain.addStringCode(v.toString, v.toString))
        gpTempDomain
    }
    (new GPStringType, new GPString, gpDomain)
  }
  def writeGPValue(gpValue: GPString, value: String) = gpValue.setValue(value)
  def readGPValue(gpValue: GPString) = gpValue.getValue
}
