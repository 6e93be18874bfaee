/*
 * Holds a list of strings in one GPString parameter, joined with commas on write and parsed
 * leniently on read.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.geoprocessing.{GPString, GPStringType}
import org.json4s.DefaultFormats

import scala.util.Try

class StringArrayConverter extends SimpleGPValueConverter[Seq[String], GPString] {
  implicit private val formats = DefaultFormats
  private val singleQuoteWrapped = "^'(.*)'$".r

  def createGPType(domains: Seq[Domain[Seq[String]]]): (GPStringType, GPString, None.type) = {
    (new GPStringType, new GPString, None)
  }
  def writeGPValue(gpValue: GPString, value: Seq[String]): Unit = gpValue.setValue(value.mkString(","))
  /**
   * A JSON array such as ["a","b"] is read directly. If parsing or extraction fails, the text is
   * split on commas and semicolons, each entry is trimmed and stripped of one surrounding pair of
   * single quotes, and empty entries are dropped, so a, 'b';'' gives Seq(a, b).
   */
  def readGPValue(gpValue: GPString): Seq[String] = Try {
    import org.json4s.jackson.JsonMethods._
    parse(gpValue.getValue).extract[Seq[String]]
  } getOrElse {
    gpValue.getValue.split("[,;]").map(_.trim).map {
      case singleQuoteWrapped(x) => x
      case xs => xs
    }.filter(_.nonEmpty)
  }
}
