// Stand-in for the analytics engine's per-geometry buffer function (com.esri.arcgis.st.op.buffer).
package com.esri.arcgis.st.op.buffer

import com.esri.arcgis.st.op.ValidationUtil
import com.esri.arcgis.st.op.buffer.GeometricBufferer.{BufferBy, InvalidBufferFieldTypeException}
import com.esri.arcgis.st.{FeatureSchema, NumericDataType}

/**
  * Buffers feature geometries by a constant distance, a numeric field or an Arcade expression,
  * planar or geodesic; `appendBufferDistance` adds the distance used as an attribute. A buffer
  * field is checked against the schema when built.
  */
class GeometricBufferer(val bufferBy: BufferBy,
                        val schema: FeatureSchema,
                        val geodesic: Boolean,
                        val appendBufferDistance: Boolean) extends Serializable {

  bufferBy match {
    case BufferBy.Field(name) =>
      ValidationUtil.requireFieldsExist(schema, Seq(name))
      if (!schema.attributes(schema.attributeIndex(name)).dataType.isInstanceOf[NumericDataType])
        throw new InvalidBufferFieldTypeException(name)
    case _ =>
  }
}

object GeometricBufferer {

  def apply(bufferBy: BufferBy, schema: FeatureSchema, geodesic: Boolean, appendBufferDistance: Boolean): GeometricBufferer =
    new GeometricBufferer(bufferBy, schema, geodesic, appendBufferDistance)

  /** What gives each feature's buffer distance. */
  sealed trait BufferBy extends Serializable

  object BufferBy {

    /** The same distance for every feature. */
    case class Distance(distance: com.esri.arcgis.st.geometry.Distance) extends BufferBy

    /** An Arcade expression evaluated per feature. */
    case class Expression(expression: String) extends BufferBy

    /** A numeric field, in the units of the spatial reference. */
    case class Field(name: String) extends BufferBy
  }

  /** Keys of the per-feature problems reported to the operator error handler. */
  sealed trait MessageCode extends Serializable

  object MessageCode {
    case object InvalidDistanceField extends MessageCode
    case object NullOrEmptyDistance extends MessageCode
    case object ZeroDistance extends MessageCode
    case object NegativeDistanceNonPolygon extends MessageCode
    case object NegativeOrVerySmallDistance extends MessageCode
    case object CannotConvert extends MessageCode
    case object NonLinear extends MessageCode
  }

  /** A buffer field that is not numeric. */
  class InvalidBufferFieldTypeException(val field: String)
    extends Exception(s"Buffer distance field '$field' is not numeric")
}
