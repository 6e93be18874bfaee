// Stand-in for the GP server's service states (com.esri.arcgis.discovery.admin).
package com.esri.arcgis.discovery.admin

/** The state of a service. */
sealed abstract class State(val name: String) extends Serializable {
  override def toString: String = name
}

object State {
  object STARTED extends State("STARTED")
  object STOPPED extends State("STOPPED")

  /** The state of that name (case ignored). */
  def fromName(name: String): State = Seq(STARTED, STOPPED).find(_.name.equalsIgnoreCase(name))
    .getOrElse(throw new IllegalArgumentException("unknown service state: " + name))
}
