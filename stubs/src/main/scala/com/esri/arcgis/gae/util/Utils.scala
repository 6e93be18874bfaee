// Stand-in for the analytics engine's small utilities (com.esri.arcgis.gae.util).
package com.esri.arcgis.gae.util

import scala.util.Try

/** Number conversions. */
object NumberUtil {

  /** The value as a double: numbers by value, booleans as 1 or 0, text parsed; NaN for null or else. */
  def toDouble(value: Any): Double = value match {
    case n: java.lang.Number => n.doubleValue()
    case b: Boolean => if (b) 1.0 else 0.0
    case s: String => Try(s.trim.toDouble).getOrElse(Double.NaN)
    case _ => Double.NaN
  }
}

/** Reflection helpers. */
object ReflectUtil {

  /** The Scala object of that class name, or a new instance made with its no-argument constructor. */
  def instantiate(className: String): Try[Any] = Try {
    val cls = Class.forName(className)
    Try(cls.getField("MODULE$").get(null)).getOrElse(cls.getDeclaredConstructor().newInstance())
  }
}

/** Measures the time since it was made; `toString` gives it, e.g. `1.234s`. */
class StopWatch {
  private val start = System.nanoTime()

  def elapsedMillis: Long = (System.nanoTime() - start) / 1000000L

  override def toString: String = f"${elapsedMillis / 1000.0}%.3fs"
}

object StopWatch {
  def apply(): StopWatch = new StopWatch

  /** The result of `block` and the milliseconds it took. */
  def getTime[R](block: => R): (R, Long) = {
    val sw = new StopWatch
    val result = block
    (result, sw.elapsedMillis)
  }
}
