package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.gp.adapt.param.{GPInputValueConverter, GPOutputValueConverter}
import com.esri.arcgis.gae.gp.GPAdapterContext
import com.esri.arcgis.geodatabase.IGPValue
import com.esri.arcgis.geoprocessing._

trait ParamEnumeration

object ParamEnumeration {

  /**
    * Creates a value converter using the specified sequence of values.
    */
  trait Companion[T] {

    /** Returns a sequence of the enumeration's values. */
    def values: Seq[T]

    /** Converter for enumeration parameters. */
    implicit val converter: GenericConverter[T] = new GenericConverter[T] {
      // Delegates on every call, so the converter always sees the companion's values list and
      // never a copy of it.
      def values: Seq[T] = Companion.this.values
    }
  }

  /**
    * Converts enumeration type values to and from ArcGIS values for use as tool parameters.
    */
  trait GenericConverter[T] extends GPInputValueConverter[T] with GPOutputValueConverter[T] {

    def values: Seq[T]

    /**
      * Enumeration is rendered as a coded value domain.
      */
    private lazy val domain: GPCodedValueDomain = {
      // For a case object, toString is its declared name, for example "SquareKilometers". That
      // name serves as both the code and its label.
      val stringValues = values map { _.toString }
      val domain = new GPCodedValueDomain
      stringValues foreach( v => domain.addStringCode(v, v) )
      domain
    }

    /**
     * Inverse of the domain: a value's toString maps back to the value. If two values share a
     * toString, toMap keeps the later one.
     */
    private lazy val stringToValue: Map[String,T] =
      values map( v => (v.toString,v) ) toMap

    /*
     * Use the values as defined in the companion class as the string codes in the coded value domain.
     */
    def createGPTypes(domains: Seq[Domain[T]]): Seq[GPType] =
      // The domains argument is ignored. The result is always a single string type with the coded
      // value domain.
      Seq( GPType(new GPStringType, new GPString, gpDomain = Some(domain)) )

    def read(ctx: GPAdapterContext, gpValues: Seq[IGPValue]): Option[T] = {
      // A string that is not a code gives None. An empty gpValues throws, as does a first value
      // that is not a GPString.
      stringToValue.get(gpValues.head.asInstanceOf[GPString].getValue)
    }

    def write(ctx: GPAdapterContext, gpValues: Seq[IGPValue], value: T): Unit = {
      // Only the first value is written. Its string is the same toString that read looks up.
      gpValues.head.asInstanceOf[GPString].setValue(value.toString)
    }

  }

}

/**
  * Unit of area used for geoprocessing tools.
  */
sealed trait AreaUnit extends ParamEnumeration {

  /**
    * Geometry unit code for this unit.
    */
  def geometryUnit: Option[Int]

}

object AreaUnit extends ParamEnumeration.Companion[AreaUnit] {

  case object SquareMeters extends AreaUnit {
    /**
     * These codes match the square units in ShapeUnit and should be kept in step with them.
     */
    def geometryUnit = Some(109404)
  }
  case object SquareKilometers extends AreaUnit {
    def geometryUnit = Some(109414)
  }
  case object SquareFeet extends AreaUnit {
    def geometryUnit = Some(109406)
  }
  case object SquareYards extends AreaUnit {
    def geometryUnit = Some(109442)
  }
  case object SquareMiles extends AreaUnit {
    def geometryUnit = Some(109413)
  }
  case object Acres extends AreaUnit {
    def geometryUnit = Some(109403)
  }
  case object Hectares extends AreaUnit {
    def geometryUnit = Some(109401)
  }

  def defaultValue: AreaUnit = SquareKilometers

  def values: Seq[AreaUnit] =
    // The domain lists the units in this order, not in declaration order. A unit left out here can
    // never be read.
    Seq(SquareMeters, SquareKilometers, Hectares, SquareFeet, SquareYards, SquareMiles, Acres)

}

/**
  * Unit of measurement that can be either linear or areal, depending on the shape type.
  */
sealed trait ShapeUnit extends ParamEnumeration {

  /**
    * Geometry unit code for this unit.
    */
  def geometryUnit: Option[Int]

  /**
    * True if the unit measures area, false if linear.
    */
  def isArea: Option[Boolean]

}

object ShapeUnit extends ParamEnumeration.Companion[ShapeUnit] {

  case object Meters extends ShapeUnit {
    def geometryUnit = Some(9001)
    override val isArea = Some(false)
  }

  case object Kilometers extends ShapeUnit {
    def geometryUnit = Some(9036)
    override val isArea = Some(false)
  }

  case object Feet extends ShapeUnit {
    def geometryUnit = Some(9003)
    override val isArea = Some(false)
  }

  case object Yards extends ShapeUnit {
    def geometryUnit = Some(9096)
    override val isArea = Some(false)
  }

  case object Miles extends ShapeUnit {
    def geometryUnit = Some(9035)
    override val isArea = Some(false)
  }

  case object SquareMeters extends ShapeUnit {
    def geometryUnit = Some(109404)
    override val isArea = Some(true)
  }

  case object SquareKilometers extends ShapeUnit {
    def geometryUnit = Some(109414)
    override val isArea = Some(true)
  }

  case object SquareFeet extends ShapeUnit {
    def geometryUnit = Some(109406)
    override val isArea = Some(true)
  }

  case object SquareYards extends ShapeUnit {
    def geometryUnit = Some(109442)
    override val isArea = Some(true)
  }

  case object SquareMiles extends ShapeUnit {
    def geometryUnit = Some(109413)
    override val isArea = Some(true)
  }

  case object Acres extends ShapeUnit {
    def geometryUnit = Some(109403)
    override val isArea = Some(true)
  }

  case object Hectares extends ShapeUnit {
    def geometryUnit = Some(109401)
    override val isArea = Some(true)
  }

  def defaultValue: ShapeUnit = SquareKilometers

  def values: Seq[ShapeUnit] =
    Seq(Meters, Kilometers, Feet, Yards, Miles,
      SquareMeters, SquareKilometers, Hectares, SquareFeet, SquareYards, SquareMiles, Acres)

}

/**
  * Type of bin to use in spatio-temporal binning.
  */
sealed trait BinType extends ParamEnumeration {

  def baseType: com.esri.arcgis.st.bins.BinType

}

object BinType extends ParamEnumeration.Companion[BinType] {

  case object Square extends BinType {
    def baseType = com.esri.arcgis.st.bins.BinType.Square
  }

  case object Hexagon extends BinType {
    def baseType = com.esri.arcgis.st.bins.BinType.Hexagon
  }

  def values: Seq[BinType] = Seq(Square, Hexagon)

}

/**
  * Planar or geodesic calculation.
  */
sealed trait PlanarOrGeodesic extends ParamEnumeration

/**
  * Planar or geodesic calculation.
  */
object PlanarOrGeodesic extends ParamEnumeration.Companion[PlanarOrGeodesic] {

  case object Geodesic extends PlanarOrGeodesic
  case object Planar extends PlanarOrGeodesic

  def values: Seq[PlanarOrGeodesic] = Seq(Geodesic, Planar)

}

/**
  * Dissolve option.
  */
sealed trait DissolveOption extends ParamEnumeration

object DissolveOption extends ParamEnumeration.Companion[DissolveOption] {

  case object All extends DissolveOption
  case object List extends DissolveOption
  /**
   * Inside this object, None and List name these case objects, not scala.None and scala.List.
   */
  case object None extends DissolveOption

  def values: Seq[DissolveOption] = Seq(All, List, None)

}
