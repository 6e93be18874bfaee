// Stand-in for the host's geometry classes (com.esri.arcgis.geometry), kept on esri-geometry-api.
package com.esri.arcgis.geometry

import com.esri.core.{geometry => core}

import scala.collection.mutable.ArrayBuffer

/** A geometry that can give its esri-geometry-api form. */
private[geometry] sealed abstract class CoreBackedGeometry extends IGeometry {
  def toCore: core.Geometry

  override def isEmpty(): Boolean = toCore.isEmpty
}

/** A point; Z and M stay NaN until set. */
class Point extends CoreBackedGeometry with IPoint {
  private var x, y, z, m = Double.NaN

  override def getX(): Double = x

  override def getY(): Double = y

  override def getZ(): Double = z

  override def getM(): Double = m

  override def setX(x: Double): Unit = this.x = x

  override def setY(y: Double): Unit = this.y = y

  override def setZ(z: Double): Unit = this.z = z

  override def setM(m: Double): Unit = this.m = m

  override def isEmpty(): Boolean = x.isNaN || y.isNaN

  override def toCore: core.Point = CoreGeometry.corePoint(this, !z.isNaN, !m.isNaN)
}

/** A sequence of vertices: the common part of [[Path]], [[Ring]] and [[Multipoint]]. */
private[geometry] sealed abstract class PointCollection extends CoreBackedGeometry {
  private[geometry] val points = ArrayBuffer[IPoint]()

  /** Appends the point; the before/after positions are not supported (pass null). */
  def addPoint(point: IPoint, before: AnyRef, after: AnyRef): Unit = {
    require(before == null && after == null, "only appending points is supported")
    points += point
  }
}

/** An open sequence of vertices, a part of a [[Polyline]]. */
class Path extends PointCollection {
  override def toCore: core.Geometry = CoreGeometry.coreMultiPath(new core.Polyline, Seq(this))
}

/** A closed sequence of vertices, a part of a [[Polygon]]. */
class Ring extends PointCollection {
  /** Adds the first point again at the end unless the ring is already closed. */
  def close(): Unit = {
    if (points.nonEmpty) {
      val (first, last) = (points.head, points.last)
      if (first.getX != last.getX || first.getY != last.getY) {
        val p = new Point
        p.setX(first.getX)
        p.setY(first.getY)
        p.setZ(first.getZ)
        p.setM(first.getM)
        points += p
      }
    }
  }

  override def toCore: core.Geometry = CoreGeometry.coreMultiPath(new core.Polygon, Seq(this))
}

/** A set of points. */
class Multipoint extends PointCollection {
  override def toCore: core.MultiPoint = {
    val hasZ = points.exists(!_.getZ.isNaN)
    val hasM = points.exists(!_.getM.isNaN)
    val multiPoint = new core.MultiPoint
    points.foreach(p => multiPoint.add(CoreGeometry.corePoint(p, hasZ, hasM)))
    multiPoint
  }
}

/** A geometry made of parts ([[Path]]s or [[Ring]]s). */
private[geometry] sealed abstract class PartCollection extends CoreBackedGeometry {
  private[geometry] val parts = ArrayBuffer[PointCollection]()

  /** Appends the part; the before/after positions are not supported (pass null). */
  def addGeometry(part: IGeometry, before: AnyRef, after: AnyRef): Unit = {
    require(before == null && after == null, "only appending parts is supported")
    part match {
      case p: Path => parts += p
      case r: Ring => parts += r
      case other => throw new IllegalArgumentException(s"not a path or ring: $other")
    }
  }

  /** Tells the geometry that its parts changed; the stand-in builds its form on demand. */
  def geometriesChanged(): Unit = ()
}

/** Lines made of [[Path]]s. */
class Polyline extends PartCollection {
  override def toCore: core.Geometry = CoreGeometry.coreMultiPath(new core.Polyline, parts)
}

/** An area made of [[Ring]]s. */
class Polygon extends PartCollection {
  override def toCore: core.Geometry = CoreGeometry.coreMultiPath(new core.Polygon, parts)
}

/** A straight segment between two points. */
class Line extends CoreBackedGeometry {
  private var from: IPoint = _
  private var to: IPoint = _

  def setFromPoint(point: IPoint): Unit = from = point

  def setToPoint(point: IPoint): Unit = to = point

  override def toCore: core.Geometry = {
    val path = new Path
    Seq(from, to).filter(_ != null).foreach(path.addPoint(_, null, null))
    path.toCore
  }
}

/** An envelope; empty until its coordinates are put. */
class Envelope extends CoreBackedGeometry with IEnvelope {
  private var xMin, yMin, xMax, yMax = Double.NaN

  override def getXMin(): Double = xMin

  override def getYMin(): Double = yMin

  override def getXMax(): Double = xMax

  override def getYMax(): Double = yMax

  override def putCoords(xMin: Double, yMin: Double, xMax: Double, yMax: Double): Unit = {
    this.xMin = xMin
    this.yMin = yMin
    this.xMax = xMax
    this.yMax = yMax
  }

  override def isEmpty(): Boolean = xMin.isNaN || yMin.isNaN || xMax.isNaN || yMax.isNaN

  override def toCore: core.Envelope =
    if (isEmpty()) new core.Envelope() else new core.Envelope(xMin, yMin, xMax, yMax)
}

/**
 * The stand-in's bridge between these geometry classes and esri-geometry-api, for the host (e.g. to
 * put JSON geometries of the REST API into an in-memory record set). A vertex attribute (Z or M) is kept when
 * at least one vertex has a non-NaN value for it.
 */
object CoreGeometry {

  /** The esri-geometry-api form of a geometry made by this package. */
  def toCore(geometry: IGeometry): core.Geometry = geometry match {
    case g: CoreBackedGeometry => g.toCore
    case other => throw new IllegalArgumentException(s"not a geometry of this package: $other")
  }

  /** A geometry of this package holding the vertices (with Z and M when present) of `geometry`. */
  def fromCore(geometry: core.Geometry): IGeometry = geometry match {
    case p: core.Point =>
      toPoint(p)
    case e: core.Envelope =>
      val envelope = new Envelope
      if (!e.isEmpty) envelope.putCoords(e.getXMin, e.getYMin, e.getXMax, e.getYMax)
      envelope
    case mp: core.MultiPoint =>
      val multipoint = new Multipoint
      (0 until mp.getPointCount).foreach(i => multipoint.addPoint(toPoint(mp.getPoint(i)), null, null))
      multipoint
    case polygon: core.Polygon =>
      val result = new Polygon
      addParts(polygon, result, () => new Ring)
      result.parts.foreach { case r: Ring => r.close(); case _ => }
      result
    case polyline: core.Polyline =>
      val result = new Polyline
      addParts(polyline, result, () => new Path)
      result
    case other =>
      throw new IllegalArgumentException(s"unsupported geometry type: ${other.getType}")
  }

  private def toPoint(p: core.Point): Point = {
    val point = new Point
    if (!p.isEmpty) {
      point.setX(p.getX)
      point.setY(p.getY)
      if (p.hasAttribute(core.VertexDescription.Semantics.Z)) point.setZ(p.getZ)
      if (p.hasAttribute(core.VertexDescription.Semantics.M)) point.setM(p.getM)
    }
    point
  }

  private def addParts(multiPath: core.MultiPath, result: PartCollection, newPart: () => PointCollection): Unit = {
    (0 until multiPath.getPathCount).foreach { pathIndex =>
      val part = newPart()
      (multiPath.getPathStart(pathIndex) until multiPath.getPathEnd(pathIndex)).foreach { i =>
        part.addPoint(toPoint(multiPath.getPoint(i)), null, null)
      }
      result.addGeometry(part, null, null)
    }
  }

  private[geometry] def corePoint(p: IPoint, hasZ: Boolean, hasM: Boolean): core.Point = {
    if (p.getX.isNaN || p.getY.isNaN) new core.Point()
    else {
      val point = new core.Point(p.getX, p.getY)
      if (hasZ) point.setZ(p.getZ)
      if (hasM) point.setM(p.getM)
      point
    }
  }

  /** Fills `multiPath` with the parts; a closed ring's repeated last vertex is dropped. */
  private[geometry] def coreMultiPath(multiPath: core.MultiPath, parts: Seq[PointCollection]): core.MultiPath = {
    val all = parts.flatMap(_.points)
    val hasZ = all.exists(!_.getZ.isNaN)
    val hasM = all.exists(!_.getM.isNaN)
    if (hasZ) multiPath.addAttribute(core.VertexDescription.Semantics.Z)
    if (hasM) multiPath.addAttribute(core.VertexDescription.Semantics.M)
    parts.foreach { part =>
      val points = part match {
        case _: Ring if part.points.length > 1 && samePlace(part.points.head, part.points.last) => part.points.init
        case _ => part.points
      }
      points.zipWithIndex.foreach { case (p, i) =>
        val point = corePoint(p, hasZ, hasM)
        if (i == 0) multiPath.startPath(point) else multiPath.lineTo(point)
      }
    }
    multiPath
  }

  private def samePlace(a: IPoint, b: IPoint): Boolean = a.getX == b.getX && a.getY == b.getY
}
