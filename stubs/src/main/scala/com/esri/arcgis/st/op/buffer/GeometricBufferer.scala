// Stand-in for the analytics engine's per-geometry buffer function (com.esri.arcgis.st.op.buffer).
package com.esri.arcgis.st.op.buffer

import com.esri.arcgis.st.arcade.{Arcade, FeatureArgument}
import com.esri.arcgis.st.geometry.{Projection, SpatialReferences}
import com.esri.arcgis.st.op.buffer.GeometricBufferer.{BufferBy, InvalidBufferFieldTypeException, MessageCode}
import com.esri.arcgis.st.op.{OperatorErrorHandler, ValidationUtil}
import com.esri.arcgis.st.{Attribute, AttributeDataType, Feature, FeatureSchema, GeometryInfo, NumericDataType}
import com.esri.core.{geometry => core}

import scala.util.control.NonFatal

/**
 * Buffers feature geometries by a constant distance, a numeric field or an expression.
 * Planar buffers measure in the units of the spatial reference (a field or expression value is in
 * those units); geodesic buffers measure metres on the earth (a spherical earth; a field or
 * expression value is in metres). `appendBufferDistance` adds the distance used as `BUFF_DIST`.
 * A buffer field is checked against the schema, and an expression compiled, when built; problems
 * with one feature's distance are reported to the task's [[OperatorErrorHandler]] by
 * [[GeometricBufferer.MessageCode]] and the feature gets no buffer.
 */
class GeometricBufferer(val bufferBy: BufferBy,
                        val schema: FeatureSchema,
                        val geodesic: Boolean,
                        val appendBufferDistance: Boolean) extends Serializable {

  private val sref: core.SpatialReference = schema.sref.orNull

  private val fieldIndex: Int = bufferBy match {
    case BufferBy.Field(name) =>
      ValidationUtil.requireFieldsExist(schema, Seq(name))
      val index = schema.attributeIndex(name)
      if (!schema.attributes(index).dataType.isInstanceOf[NumericDataType]) throw new InvalidBufferFieldTypeException(name)
      index
    case _ => -1
  }

  // compiled when built, so that a bad expression fails here
  private val expressionFunction: Feature => Any = bufferBy match {
    case BufferBy.Expression(expression) =>
      Arcade.function(expression)
        .argument(FeatureArgument.DefaultFeatureArgumentName, new FeatureArgument(schema))
        .build[Any](AttributeDataType.Float64, singleValue = true)
    case _ => null
  }

  /** The schema of buffered features: polygons, plus `BUFF_DIST` when asked. */
  val outputSchema: FeatureSchema = {
    val attributes =
      if (appendBufferDistance) schema.attributes :+ Attribute(schema.findUniqueName("BUFF_DIST"), AttributeDataType.Float64)
      else schema.attributes
    schema.copy(attributes = attributes, geometry = Some(GeometryInfo(core.Geometry.Type.Polygon, schema.sref)))
  }

  /** The feature with its buffer as geometry, or None when it has no geometry or a bad distance (reported). */
  def bufferFeature(feature: Feature): Option[Feature] =
    distanceOf(feature).flatMap { d =>
      buffer(feature.geometry, d).map { polygon =>
        val attributes = if (appendBufferDistance) feature.attributes :+ d else feature.attributes
        feature.copyFeature(attributes = attributes, geometry = polygon)
      }
    }

  /** The buffer polygon of the feature's geometry, or None when it has no geometry or a bad distance (reported). */
  def buffer(feature: Feature): Option[core.Geometry] = distanceOf(feature).flatMap(buffer(feature.geometry, _))

  /**
   * The feature's buffer distance, in the units of the spatial reference when planar and in metres
   * when geodesic; None (reported) when it has none or a bad one, and None for a feature without geometry.
   */
  def distanceOf(feature: Feature): Option[Double] =
    if ((feature.geometry eq null) || feature.geometry.isEmpty) None
    else {
      val raw: Either[MessageCode, Double] = bufferBy match {
        case BufferBy.Distance(distance) => constantDistance(distance)
        case BufferBy.Field(_) => number(feature(fieldIndex))
        case BufferBy.Expression(_) =>
          try number(expressionFunction(feature)) catch {
            case NonFatal(e) =>
              OperatorErrorHandler.get().handleError("ARCADE", e)
              return None
          }
      }
      raw.right.flatMap(check(feature.geometry, _)) match {
        case Right(d) => Some(d)
        case Left(code) =>
          OperatorErrorHandler.get().handleError(code)
          None
      }
    }

  private def constantDistance(distance: com.esri.arcgis.st.geometry.Distance): Either[MessageCode, Double] =
    try {
      if (!geodesic) Right(distance.convertTo(schema.sref))
      else distance.unit match {
        case Some(unit) if unit.isLinear => Right(distance.distance * unit.factor)
        case Some(_) => Left(MessageCode.NonLinear)
        case None if (sref ne null) && SpatialReferences.isProjected(sref) =>
          Right(distance.distance * SpatialReferences.metersPerUnit(sref))
        case None => Left(MessageCode.NonLinear)
      }
    } catch {
      case NonFatal(_) => Left(MessageCode.CannotConvert)
    }

  private def number(value: Any): Either[MessageCode, Double] = value match {
    case null => Left(MessageCode.NullOrEmptyDistance)
    case n: java.lang.Number if n.doubleValue.isNaN || n.doubleValue.isInfinite => Left(MessageCode.InvalidDistanceField)
    case n: java.lang.Number => Right(n.doubleValue)
    case s: String if s.trim.isEmpty => Left(MessageCode.NullOrEmptyDistance)
    case s: String => try Right(s.trim.toDouble) catch { case _: NumberFormatException => Left(MessageCode.InvalidDistanceField) }
    case _ => Left(MessageCode.InvalidDistanceField)
  }

  private def check(geometry: core.Geometry, d: Double): Either[MessageCode, Double] =
    if (d == 0.0) Left(MessageCode.ZeroDistance)
    else if (d < 0.0 && core.Geometry.getDimensionFromType(geometry.getType.value()) < 2) Left(MessageCode.NegativeDistanceNonPolygon)
    else Right(d)

  private def buffer(geometry: core.Geometry, d: Double): Option[core.Geometry] = {
    val result =
      try {
        if (geodesic) Some(GeometricBufferer.geodesicBuffer(geometry, sref, d))
        else Some(core.OperatorBuffer.local().execute(geometry, sref, d, null))
      } catch {
        case NonFatal(_) => None
      }
    result match {
      case None =>
        OperatorErrorHandler.get().handleError(MessageCode.CannotConvert)
        None
      case Some(polygon) if (polygon eq null) || polygon.isEmpty =>
        OperatorErrorHandler.get().handleError(MessageCode.NegativeOrVerySmallDistance)
        None
      case some => some
    }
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

    /** An expression evaluated per feature. */
    case class Expression(expression: String) extends BufferBy

    /** A numeric field, in the units of the spatial reference (metres when geodesic). */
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

  /** Mean earth radius (metres) of the spherical earth of geodesic buffers. */
  private val R = 6371008.8

  private val Wgs84 = core.SpatialReference.create(4326)

  /**
   * The geodesic buffer of `geometry` (in `sref`) by `meters`: the geometry, in geographic
   * coordinates, is mapped to an azimuthal equidistant plane centred on it (distances from the
   * centre are true), buffered there and mapped back.
   */
  private[arcgis] def geodesicBuffer(geometry: core.Geometry, sref: core.SpatialReference, meters: Double): core.Geometry = {
    if (sref eq null) throw new IllegalArgumentException("A geodesic buffer needs a spatial reference")
    val geographic = SpatialReferences.isGCS(sref)
    val lonLat = if (geographic) geometry else Projection.project(geometry, sref, Wgs84)
    val env = new core.Envelope2D()
    lonLat.queryEnvelope2D(env)
    val (lon0, lat0) = (math.toRadians(env.getCenterX), math.toRadians(env.getCenterY))
    val source = densify(lonLat, math.max(env.getWidth, env.getHeight) / 64)
    val planar = Projection.mapXY(source, (lon, lat) => forward(lon0, lat0, lon, lat))
    val buffered = core.OperatorBuffer.local().execute(planar, null, meters, null)
    val planarEnv = new core.Envelope2D()
    buffered.queryEnvelope2D(planarEnv)
    val dense = densify(buffered, math.max(planarEnv.getWidth, planarEnv.getHeight) / 128)
    val back = Projection.mapXY(dense, (x, y) => inverse(lon0, lat0, x, y))
    if (geographic) back else Projection.project(back, Wgs84, sref)
  }

  private def densify(geometry: core.Geometry, length: Double): core.Geometry = geometry match {
    case mp: core.MultiPath if length > 0 => core.OperatorDensifyByLength.local().execute(mp, length, null)
    case other => other
  }

  /** Azimuthal equidistant projection (sphere) of (lon, lat) degrees around (lon0, lat0) radians. */
  private def forward(lon0: Double, lat0: Double, lonDeg: Double, latDeg: Double): (Double, Double) = {
    val (lon, lat) = (math.toRadians(lonDeg), math.toRadians(latDeg))
    val cosC = math.max(-1.0, math.min(1.0,
      math.sin(lat0) * math.sin(lat) + math.cos(lat0) * math.cos(lat) * math.cos(lon - lon0)))
    val c = math.acos(cosC)
    val k = if (c < 1e-12) 1.0 else c / math.sin(c)
    (R * k * math.cos(lat) * math.sin(lon - lon0),
      R * k * (math.cos(lat0) * math.sin(lat) - math.sin(lat0) * math.cos(lat) * math.cos(lon - lon0)))
  }

  /** The inverse of [[forward]], in degrees; longitudes run on past ±180 rather than wrap. */
  private def inverse(lon0: Double, lat0: Double, x: Double, y: Double): (Double, Double) = {
    val rho = math.hypot(x, y)
    if (rho < 1e-9) (math.toDegrees(lon0), math.toDegrees(lat0))
    else {
      val c = rho / R
      val lat = math.asin(math.max(-1.0, math.min(1.0,
        math.cos(c) * math.sin(lat0) + y * math.sin(c) * math.cos(lat0) / rho)))
      val lon = lon0 + math.atan2(x * math.sin(c), rho * math.cos(lat0) * math.cos(c) - y * math.sin(lat0) * math.sin(c))
      (math.toDegrees(lon), math.toDegrees(lat))
    }
  }
}
