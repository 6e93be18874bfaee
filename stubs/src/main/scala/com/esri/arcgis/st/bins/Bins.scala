// Stand-in for the analytics engine's binning values (com.esri.arcgis.st.bins: BinType, Binner, PaddingXY).
package com.esri.arcgis.st.bins

import java.time.{ZoneOffset, Instant => JInstant}

import com.esri.arcgis.st.bins.mesh.UniformMesh
import com.esri.arcgis.st.time.{Instant, Interval, Time, TimeCycle}

/** Shape of the bins. */
sealed abstract class BinType extends Serializable

/** The bin shapes. */
object BinType {
  case object Square extends BinType
  case object Hexagon extends BinType
}

/** Assigns features to the cells of a mesh and, with a time step, to time slices. */
case class Binner(mesh: Option[UniformMesh], timeStep: Option[TimeCycle])

/**
 * The time slices of a time cycle: slice k starts k repeats after the reference (UTC calendar) and
 * lasts one step, its end excluded; times between a slice's end and the next start are in none.
 */
private[arcgis] object TimeSlices {

  /** Start and end (epoch milliseconds) of slice `k`. */
  def slice(cycle: TimeCycle, k: Long): (Long, Long) = {
    val start = JInstant.ofEpochMilli(cycle.reference.milliseconds).atZone(ZoneOffset.UTC)
      .plus(k * cycle.repeat.scalar, cycle.repeat.unit.chronoUnit).toInstant.toEpochMilli
    (start, start + cycle.step.getOffsetMillis(start))
  }

  /** The index of the slice holding `time` (an interval by its start); None for no or empty time, or a gap. */
  def sliceOf(cycle: TimeCycle, time: Time): Option[Long] = {
    val millis = time match {
      case i: Instant => Some(i.milliseconds)
      case i: Interval if !i.isEmpty => Some(i.start.milliseconds)
      case _ => None
    }
    millis.flatMap { ms =>
      var k = cycle.repeat.durationsBetween(cycle.reference.milliseconds, ms)
      while (slice(cycle, k)._1 > ms) k -= 1
      while (slice(cycle, k + 1)._1 <= ms) k += 1
      if (ms < slice(cycle, k)._2) Some(k) else None
    }
  }
}

/** How far, in x and y, a partition's area is padded to see neighbours within a search radius. */
case class PaddingXY(x: Double, y: Double)

/** PaddingXY factories. */
object PaddingXY {
  /** The same padding `d` (spatial reference units) in x and y. */
  def planar(d: Double): PaddingXY = PaddingXY(d, d)
}
