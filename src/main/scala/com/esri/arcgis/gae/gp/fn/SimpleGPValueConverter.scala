/*
 * Base for converters that map one Scala value to one GP parameter. Subclasses supply only the
 * type triple and the typed read and write methods. createGPTypes wraps that triple in a single
 * GPType, and read and write use only the head of gpValues, cast to G.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.gp.GPAdapterContext
import com.esri.arcgis.gae.l10n.LocalizableLogger
import com.esri.arcgis.geodatabase.{IGPDomain, IGPDataType, IGPValue}

import scala.util.{Failure, Success, Try}

/**
 * Generates a scalar Java type.
 */
trait SimpleGPValueConverter[T, G <: IGPValue] extends GPInputValueConverter[T] with GPOutputValueConverter[T] {

  private val log = LocalizableLogger.forClass[SimpleGPValueConverter[_, _ <: IGPValue]]

  /**
   * Creates Java GP type and value.
   */
  protected def createGPType(domains: Seq[Domain[T]]): (IGPDataType, IGPValue, Option[IGPDomain])

  /**
   * Updates GP value from Scala object.
   */
  protected def writeGPValue(gpValue: G, value: T): Unit

  /**
   * Creates Scala object from GP value.
   */
  protected def readGPValue(gpValue: G): T

  def createGPTypes(domains: Seq[Domain[T]]): Seq[GPType] = {
    val (gpDataType, gpValue, gpDomain) = createGPType(domains)
    Seq(GPType(gpDataType, gpValue, domain = gpDomain))
  }

  def write(ctx: GPAdapterContext, gpValues: Seq[IGPValue], value: T): Unit = {
    val gpValue = gpValues.head
    writeGPValue(gpValue.asInstanceOf[G], value)
  }

  def read(ctx: GPAdapterContext, gpValues: Seq[IGPValue]): Option[T] = {
    // A value that is empty, or whose text is blank after trimming, reads as None, so read never
    // passes blank input to readGPValue.
    if (gpValues.head.isEmpty || gpValues.head.getAsText.trim.isEmpty) {
      None
    } else {
      // Any exception from readGPValue, including a failed cast to G, is rethrown as
      // InvalidGPValue carrying the value and the cause.
      Try(readGPValue(gpValues.head.asInstanceOf[G])) match {
        case Success(x) => Some(x)
        case Failure(e) => throw new InvalidGPValue(gpValues.head, e)
      }
    }
  }

  /**
   * The untyped forms cast without the empty check that read performs. They serve callers that
   * hold only IGPValue or Any; TimeCycleConverter, for example, uses writeGPValueUntyped.
   */
  def readGPValueUntyped(gpValue: IGPValue): T = readGPValue(gpValue.asInstanceOf[G])

  def writeGPValueUntyped(gpValue: IGPValue, value: Any): Unit = writeGPValue(gpValue.asInstanceOf[G], value.asInstanceOf[T])
}
