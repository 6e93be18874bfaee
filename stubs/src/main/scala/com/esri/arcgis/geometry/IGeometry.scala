// Stand-in for the host's geometry interfaces (com.esri.arcgis.geometry).
package com.esri.arcgis.geometry

/** A geometry. */
trait IGeometry {
  def isEmpty(): Boolean
}

/** An axis-aligned rectangle. */
trait IEnvelope extends IGeometry {
  def getXMin(): Double

  def getYMin(): Double

  def getXMax(): Double

  def getYMax(): Double

  def putCoords(xMin: Double, yMin: Double, xMax: Double, yMax: Double): Unit
}

/** A single vertex with X, Y, Z and M (Z and M are NaN when not set). */
trait IPoint extends IGeometry {
  def getX(): Double

  def getY(): Double

  def getZ(): Double

  def getM(): Double

  def setX(x: Double): Unit

  def setY(y: Double): Unit

  def setZ(z: Double): Unit

  def setM(m: Double): Unit
}
