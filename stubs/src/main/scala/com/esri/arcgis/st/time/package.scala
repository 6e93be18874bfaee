// Stand-in for the analytics engine's time package (com.esri.arcgis.st.time): implicit duration syntax.
package com.esri.arcgis.st

/** Time values of the engine, over java.time; `5.seconds` style durations. */
package object time {

  implicit class ImplicitDurationOps(val n: Long) extends AnyVal {
    def milliseconds: Duration = Duration(n, TimeUnit.Milliseconds)
    def seconds: Duration = Duration(n, TimeUnit.Seconds)
    def minutes: Duration = Duration(n, TimeUnit.Minutes)
    def hours: Duration = Duration(n, TimeUnit.Hours)
    def days: Duration = Duration(n, TimeUnit.Days)
    def weeks: Duration = Duration(n, TimeUnit.Weeks)
    def months: Duration = Duration(n, TimeUnit.Months)
    def years: Duration = Duration(n, TimeUnit.Years)
  }

  implicit def intDurationOps(n: Int): ImplicitDurationOps = new ImplicitDurationOps(n.toLong)
}
