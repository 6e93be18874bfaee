// Stand-in for the host's GP value, data type and domain classes (com.esri.arcgis.geoprocessing).
package com.esri.arcgis.geoprocessing

import java.time.{LocalDate, LocalDateTime, ZoneOffset}
import java.util.Date

import com.esri.arcgis.geodatabase.{IGPDataType, IGPDomain, IGPValue}
import com.esri.arcgis.geometry.{CoreGeometry, Envelope, IEnvelope, IESRISpatialReferenceGEN2, IGeometry, ISpatialReference, SpatialReferenceEnvironment}

import scala.collection.mutable.ArrayBuffer
import scala.util.Try

/** A string value; empty while null or "". */
class GPString extends IGPValue {
  private var value: String = _

  def getValue(): String = value

  def setValue(value: String): Unit = this.value = value

  override def isEmpty(): Boolean = value == null || value.isEmpty

  override def getAsText(): String = if (value == null) "" else value

  override def setAsText(text: String): Unit = value = text
}

/** A value read from its text with `parse`; empty until set, and blank text empties it. */
abstract class GPParsedValue[T](parse: String => T) extends IGPValue {
  protected var value: Option[T] = None

  def setValue(value: T): Unit = this.value = Some(value)

  override def isEmpty(): Boolean = value.isEmpty

  override def getAsText(): String = value.map(_.toString).getOrElse("")

  override def setAsText(text: String): Unit = value = Option(text).map(_.trim).filter(_.nonEmpty).map(parse)
}

/** A 32-bit integer value. */
class GPLong extends GPParsedValue[Int](_.toInt) {
  /** The value, 0 when empty. */
  def IGPLong_getValue(): Int = value.getOrElse(0)
}

/** A double value. */
class GPDouble extends GPParsedValue[Double](_.toDouble) {
  /** The value, 0 when empty. */
  def IGPDouble_getValue(): Double = value.getOrElse(0.0)
}

/** A boolean value, from "true" or "false" (any case). */
class GPBoolean extends GPParsedValue[Boolean](_.toLowerCase match {
  case "true" => true
  case "false" => false
  case other => throw new IllegalArgumentException(s"Not a boolean: $other")
}) {
  /** The value, false when empty. */
  def isValue(): Boolean = value.getOrElse(false)
}

/** A date value (a moment, read as UTC); empty until set. */
class GPDate extends IGPValue {
  private var value: Date = _

  /** The date, null when empty. */
  def IGPDate_getValue(): Date = value

  def setValue(value: Date): Unit = this.value = value

  override def isEmpty(): Boolean = value == null

  /** ISO-8601 in UTC, e.g. 2020-01-31T12:00:00Z. */
  override def getAsText(): String = if (value == null) "" else value.toInstant.toString

  /**
   * ISO-8601: an instant (2020-01-31T12:00:00Z), or a local date-time or date taken as UTC; blank
   * text empties the value.
   */
  override def setAsText(text: String): Unit = {
    value = Option(text).map(_.trim).filter(_.nonEmpty).map { t =>
      val instant = Try(java.time.Instant.parse(t))
        .orElse(Try(LocalDateTime.parse(t).toInstant(ZoneOffset.UTC)))
        .getOrElse(LocalDate.parse(t).atStartOfDay(ZoneOffset.UTC).toInstant)
      Date.from(instant)
    }.orNull
  }
}

/** An extent value; empty until an extent with coordinates is set. */
class GPEnvelope extends IGPValue {
  private var extent: IEnvelope = _

  def getExtent(): IEnvelope = extent

  /** Keeps an envelope as it is; of any other geometry, keeps its envelope. */
  def setExtentByRef(extent: IGeometry): Unit = this.extent = extent match {
    case null => null
    case e: IEnvelope => e
    case g =>
      val coreEnvelope = new com.esri.core.geometry.Envelope
      CoreGeometry.toCore(g).queryEnvelope(coreEnvelope)
      CoreGeometry.fromCore(coreEnvelope).asInstanceOf[IEnvelope]
  }

  override def isEmpty(): Boolean = extent == null || extent.isEmpty()

  /** "xmin ymin xmax ymax". */
  override def getAsText(): String =
    if (isEmpty()) "" else Seq(extent.getXMin(), extent.getYMin(), extent.getXMax(), extent.getYMax()).mkString(" ")

  /** "xmin ymin xmax ymax" (spaces or commas); blank text empties the value. */
  override def setAsText(text: String): Unit = {
    extent = Option(text).map(_.trim).filter(_.nonEmpty).map { t =>
      t.split("[\\s,]+").map(_.toDouble) match {
        case scala.Array(xMin, yMin, xMax, yMax) =>
          val envelope = new Envelope
          envelope.putCoords(xMin, yMin, xMax, yMax)
          envelope
        case _ => throw new IllegalArgumentException(s"Not an extent (xmin ymin xmax ymax): $t")
      }
    }.orNull
  }
}

/** A coordinate system value; empty until a spatial reference is set. */
class GPCoordinateSystem extends IGPValue {
  private var spatialReference: ISpatialReference = _

  /** The spatial reference, or null. */
  def getSpatialReference(): ISpatialReference = spatialReference

  def setSpatialReferenceByRef(spatialReference: ISpatialReference): Unit = this.spatialReference = spatialReference

  override def isEmpty(): Boolean = spatialReference == null

  /** The spatial reference's text (WKT or well-known id). */
  override def getAsText(): String = spatialReference match {
    case null => ""
    case sr: IESRISpatialReferenceGEN2 =>
      val text = new scala.Array[String](1)
      sr.exportToESRISpatialReference2(text, new scala.Array[Int](1))
      text(0)
    case sr => sr.toString
  }

  /** A spatial reference from its text (WKT or well-known id); blank text empties the value. */
  override def setAsText(text: String): Unit = {
    spatialReference = Option(text).map(_.trim).filter(_.nonEmpty).map { t =>
      val reference = new scala.Array[ISpatialReference](1)
      new SpatialReferenceEnvironment().createESRISpatialReference(t, reference, new scala.Array[Int](1))
      reference(0)
    }.orNull
  }
}

/** An enumeration of GP values: next() gives null at the end, reset() starts over. */
trait IEnumGPValue {
  def next(): IGPValue

  def reset(): Unit
}

/** An [[IEnumGPValue]] over a list of values. */
class EnumGPValue(values: Seq[IGPValue]) extends IEnumGPValue {
  private var position = 0

  override def next(): IGPValue =
    if (position < values.length) {
      position += 1
      values(position - 1)
    } else null

  override def reset(): Unit = position = 0
}

/** A list of values of one member data type; empty while it has no values. */
class GPMultiValue extends IGPValue {
  private val values = ArrayBuffer[IGPValue]()

  def setMemberDataTypeByRef(memberDataType: IGPDataType): Unit = ()

  def addValue(value: IGPValue): Unit = values += value

  /** An enumeration over the values, in order. */
  def getValues(): IEnumGPValue = new EnumGPValue(values.toList)

  override def isEmpty(): Boolean = values.isEmpty

  /** The values' texts, separated by ";". */
  override def getAsText(): String = values.map(_.getAsText()).mkString(";")

  override def setAsText(text: String): Unit =
    throw new UnsupportedOperationException("Multivalue values from text are not supported")
}

/** The multivalue data type. */
class GPMultiValueType extends IGPDataType {
  def setMemberDataTypeByRef(memberDataType: IGPDataType): Unit = ()
}

/** The string data type. */
class GPStringType extends IGPDataType

/** The 32-bit integer data type. */
class GPLongType extends IGPDataType

/** The double data type. */
class GPDoubleType extends IGPDataType

/** The boolean data type. */
class GPBooleanType extends IGPDataType

/** The date data type. */
class GPDateType extends IGPDataType

/** The extent data type. */
class GPEnvelopeType extends IGPDataType

/** The coordinate system data type. */
class GPCoordinateSystemType extends IGPDataType

/** A domain of string codes, each with a name, in the order added. */
class GPCodedValueDomain extends IGPDomain {
  private val codes = ArrayBuffer[(String, String)]()

  def addStringCode(value: String, name: String): Unit = codes += ((value, name))

  def getCodeCount(): Int = codes.length

  def getCodeValue(index: Int): String = codes(index)._1

  def getCodeName(index: Int): String = codes(index)._2
}

/** A domain of feature classes; the host does not check it. */
class GPFeatureClassDomain extends IGPDomain {
  def addFeatureType(featureType: Int): Unit = ()

  def addPortalItemType(portalItemType: Int): Unit = ()

  def addType(geometryType: Int): Unit = ()
}
