/*
 * Defines the contracts for converting between geoprocessing values and Scala values. The base
 * trait builds GP types and reports that it can neither read nor write; the input and output
 * traits add read or write and turn their flag on. The simple trait covers single-value
 * parameters: it uses only the first value, casts it to G and hands it to the protected hooks.
 */
package com.esri.arcgis.gae.gp.adapt.param

import com.esri.arcgis.gae.gp.GPAdapterContext
import com.esri.arcgis.gae.gp.fn.{Domain, GPType, InvalidGPValue}
import com.esri.arcgis.gae.l10n.LocalizableLogger
import com.esri.arcgis.geodatabase.{IGPDataType, IGPDomain, IGPValue}

import scala.util.{Failure, Success, Try}

private[gp] trait GPValueConverter[T] {

  def createGPTypes(domains: Seq[Domain[T]]): Seq[GPType]

  /**
   * Both flags are false here and become true only through the input or output trait, so a
   * converter mixing in both reports both.
   */
  def canWrite: Boolean = false

  def canRead: Boolean = false

}

trait GPInputValueConverter[T] extends GPValueConverter[T] {

  def read(ctx: GPAdapterContext, gpValues: Seq[IGPValue]): Option[T]

  override def canRead = true

}

trait GPOutputValueConverter[T] extends GPValueConverter[T] {

  def write(ctx: GPAdapterContext, gpValues: Seq[IGPValue], value: T)

  def writeHasSideEffects: Boolean = false

  override def canWrite = true

}

trait SimpleGPValueConverter[T, G <: IGPValue] extends GPInputValueConverter[T] with GPOutputValueConverter[T] {

  private val log = LocalizableLogger.forClass[SimpleGPValueConverter[T, G]]

  def createGPTypes(domains: Seq[Domain[T]]) = {
    val (gpDataType, gpValue, gpDomain) = createGPType(domains)
    Seq(new GPType(gpDataType, gpValue, gpDomain = gpDomain))
  }

  def write(ctx: GPAdapterContext, gpValues: Seq[IGPValue], value: T) = {
    writeGPValue(gpValues.head.asInstanceOf[G], value)
  }

  /**
   * Blank or whitespace-only text gives None rather than a parse attempt. For example, text "  "
   * yields None, while a value whose readGPValue throws is rethrown wrapped in InvalidGPValue
   * together with that value.
   */
  def read(ctx: GPAdapterContext, gpValues: Seq[IGPValue]) = {
    if (gpValues.head.isEmpty || gpValues.head.getAsText.trim.isEmpty) None
    else Try(readGPValue(gpValues.head.asInstanceOf[G])) match {
      case Success(x) => Some(x)
      case Failure(e) => throw InvalidGPValue(gpValues.head, e)
    }
  }

  /**
   * These untyped variants let callers that hold only IGPValue or Any reach the typed hooks; the
   * casts are unchecked.
   */
  def readGPValueUntyped(gpValue: IGPValue): T = readGPValue(gpValue.asInstanceOf[G])

  def writeGPValueUntyped(gpValue: IGPValue, value: Any) = writeGPValue(gpValue.asInstanceOf[G], value.asInstanceOf[T])

  protected def createGPType(domains: Seq[Domain[T]]): (IGPDataType, IGPValue, Option[IGPDomain])

  protected def writeGPValue(gpValue: G, value: T)

  protected def readGPValue(gpValue: G): T

}
