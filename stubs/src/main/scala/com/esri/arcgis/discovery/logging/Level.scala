// Stand-in for the GP server's log levels (com.esri.arcgis.discovery.logging).
package com.esri.arcgis.discovery.logging

/** A server log level; a higher severity is more important. */
sealed abstract class Level(val name: String, val severity: Int) extends Serializable {
  override def toString: String = name
}

object Level {
  object DEBUG extends Level("DEBUG", 0)
  object VERBOSE extends Level("VERBOSE", 1)
  object INFO extends Level("INFO", 2)
  object WARNING extends Level("WARNING", 3)
  object SEVERE extends Level("SEVERE", 4)

  val values: Seq[Level] = Seq(DEBUG, VERBOSE, INFO, WARNING, SEVERE)

  /** The level of that name (case ignored). */
  def fromName(name: String): Level =
    values.find(_.name.equalsIgnoreCase(name)).getOrElse(throw new IllegalArgumentException("unknown log level: " + name))
}

