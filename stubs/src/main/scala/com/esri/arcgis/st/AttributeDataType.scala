// Stand-in for the analytics engine's attribute data types (com.esri.arcgis.st.AttributeDataType, NumericDataType).
package com.esri.arcgis.st

/** Marks the numeric attribute data types. */
trait NumericDataType

/** The data type of an attribute column. */
sealed abstract class AttributeDataType(override val toString: String, val esriTypeString: String) extends Serializable

/** The attribute data types and their field type names. */
object AttributeDataType {
  case object String extends AttributeDataType("string", "esriFieldTypeString")
  case object Int8 extends AttributeDataType("int8", "esriFieldTypeSmallInteger") with NumericDataType
  case object Int16 extends AttributeDataType("int16", "esriFieldTypeSmallInteger") with NumericDataType
  case object Int32 extends AttributeDataType("int32", "esriFieldTypeInteger") with NumericDataType
  case object Int64 extends AttributeDataType("int64", "esriFieldTypeBigInteger") with NumericDataType
  case object Float32 extends AttributeDataType("float32", "esriFieldTypeSingle") with NumericDataType
  case object Float64 extends AttributeDataType("float64", "esriFieldTypeDouble") with NumericDataType
  case object Date extends AttributeDataType("date", "esriFieldTypeDate")

  val values: Seq[AttributeDataType] = Seq(String, Int8, Int16, Int32, Int64, Float32, Float64, Date)

  /** `esriFieldTypeInteger` style name to type. */
  def fromEsriType(esriType: java.lang.String): AttributeDataType = esriType match {
    case "esriFieldTypeString" | "esriFieldTypeGUID" | "esriFieldTypeGlobalID" => String
    case "esriFieldTypeSmallInteger" => Int16
    case "esriFieldTypeInteger" | "esriFieldTypeOID" => Int32
    case "esriFieldTypeBigInteger" => Int64
    case "esriFieldTypeSingle" => Float32
    case "esriFieldTypeDouble" => Float64
    case "esriFieldTypeDate" => Date
    case other => throw new IllegalArgumentException(s"Unsupported Esri field type '$other'")
  }

  def toEsriTypeString(dataType: AttributeDataType): java.lang.String = dataType.esriTypeString
}
