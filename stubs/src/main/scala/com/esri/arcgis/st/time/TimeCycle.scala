// Stand-in for the analytics engine's time cycle (com.esri.arcgis.st.time.TimeCycle).
package com.esri.arcgis.st.time

/** Time slices of length `step`, starting every `repeat`, aligned to `reference`. */
case class TimeCycle(step: Duration, repeat: Duration, reference: Instant)

/** TimeCycle factory with optional parts. */
object TimeCycle {
  /** A missing repeat is the step; a missing reference is the epoch. */
  def apply(step: Duration, repeat: Option[Duration], reference: Option[Instant]): TimeCycle =
    TimeCycle(step, repeat.getOrElse(step), reference.getOrElse(Instant(0L)))
}
