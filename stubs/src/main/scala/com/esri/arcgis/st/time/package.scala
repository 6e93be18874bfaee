// Stand-in for the analytics engine's time package (com.esri.arcgis.st.time): implicit duration syntax.
package com.esri.arcgis.st

/** Time values of the engine, over java.time; `5.seconds` style durations. */
package object time {

  implicit class ImplicitDurationOps(val n: Long) extends AnyVal {
    def seconds: Duration = Duration(n, TimeUnit.Seconds)
    def weeks: Duration = Duration(n, TimeUnit.Weeks)
  }
}
