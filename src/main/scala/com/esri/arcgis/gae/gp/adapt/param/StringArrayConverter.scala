package com.esri.arcgis.gae.gp.adapt.param

import com.esri.arcgis.geoprocessing.{GPString, GPStringType}
import com.esri.arcgis.gae.gp.fn.Domain
import org.json4s._
import org.json4s.jackson.JsonMethods._

import scala.util.Try

class StringArrayConverter extends SimpleGPValueConverter[Seq[String], GPString] {

  private implicit val formats = DefaultFormats

  private val singleQuoteWrapped = "^'(.*)'$".r

  def createGPType(domains: Seq[Domain[Seq[String]]]) = (new GPStringType, new GPString, None)

  def writeGPValue(gpValue: GPString, value: Seq[String]): Unit = {
    // Written as a JSON array, which is read back first, so an element containing a comma or
    // semicolon stays one element.
    gpValue.setValue(compact(render(JArray(value.map(JString(_)).toList))))
  }

  def readGPValue(gpValue: GPString): Seq[String] = {
    // Falls back to a comma or semicolon separated list when the value is not a JSON array
    Try(parse(gpValue.getValue).extract[Seq[String]])
      .getOrElse {
        gpValue.getValue.split("[,;]").map { s =>
          s.trim match {
            // Quotes are stripped after trimming, so " 'a b' " yields "a b".
            case singleQuoteWrapped(x) => x
            case x => x
          }
        } filter (_.nonEmpty)
      }
  }

}
