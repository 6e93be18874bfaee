// Stand-in for the analytics engine's data source plug-in properties (com.esri.arcgis.st.api.io).
package com.esri.arcgis.st.api.io

/**
 * A named setting that a data source, file system or file format reads.
 */
case class Property(name: String,
                    required: Property.Required = Property.Required.Never,
                    dataType: Property.DataType = Property.DataType.String)

object Property {

  /** Keys of the dataset definition properties. */
  val FieldNamesPropertyKey = "dataset.fieldNames"
  val FieldTypesPropertyKey = "dataset.fieldTypes"
  val GeometryTypePropertyKey = "dataset.geometryType"
  val SpatialReferencePropertyKey = "dataset.spatialReference"
  val FileFormatNamePropertyKey = "dataset.format"

  /** Whether a property must be given. */
  sealed trait Required extends Serializable

  object Required {
    case object Always extends Required
    case object Never extends Required
  }

  /** The type of a property's value (values are passed as strings). */
  sealed trait DataType extends Serializable

  object DataType {
    case object String extends DataType
    case object Boolean extends DataType
    case object Integer extends DataType
    case object Double extends DataType
  }

  /** Geometry types a dataset definition can name. */
  object Geometry {

    sealed abstract class Type(val name: String) extends Serializable

    object Type {
      case object Point extends Type("point")
      case object Polyline extends Type("polyline")
      case object Polygon extends Type("polygon")

      val values: Seq[Type] = Seq(Point, Polyline, Polygon)

      def fromName(name: String): Option[Type] = values.find(_.name.equalsIgnoreCase(name))
    }
  }
}
