// Stand-in for the analytics engine's field types (com.esri.arcgis.gae.EsriFieldType).
package com.esri.arcgis.gae

import org.apache.spark.sql.types._

/** A field type, by its `esriFieldType...` name. */
sealed abstract class EsriFieldType(val esriTypeString: String, val sparkType: DataType) extends Serializable {
  override def toString: String = esriTypeString
}

/** The field types and their Spark column types. */
object EsriFieldType {
  case object String extends EsriFieldType("esriFieldTypeString", StringType)
  case object SmallInteger extends EsriFieldType("esriFieldTypeSmallInteger", ShortType)
  case object Integer extends EsriFieldType("esriFieldTypeInteger", IntegerType)
  case object BigInteger extends EsriFieldType("esriFieldTypeBigInteger", LongType)
  case object Single extends EsriFieldType("esriFieldTypeSingle", FloatType)
  case object Double extends EsriFieldType("esriFieldTypeDouble", DoubleType)
  case object Blob extends EsriFieldType("esriFieldTypeBlob", BinaryType)
  case object Date extends EsriFieldType("esriFieldTypeDate", TimestampType)

  val values: Seq[EsriFieldType] = Seq(String, SmallInteger, Integer, BigInteger, Single, Double, Blob, Date)

  /** Throws IllegalArgumentException for a name that is not one of the values. */
  def fromEsriType(esriType: java.lang.String): EsriFieldType =
    values.find(_.esriTypeString == esriType).getOrElse(
      throw new IllegalArgumentException(s"Unsupported Esri field type '$esriType'"))

  /** The field type that holds a Spark column type, if any. */
  def fromSparkType(sparkType: DataType): Option[EsriFieldType] = sparkType match {
    case StringType => Some(String)
    case ByteType | ShortType => Some(SmallInteger)
    case IntegerType => Some(Integer)
    case LongType => Some(BigInteger)
    case FloatType => Some(Single)
    case DoubleType => Some(Double)
    case BinaryType => Some(Blob)
    case DateType | TimestampType => Some(Date)
    case _ => None
  }
}
