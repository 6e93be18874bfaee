package com.esri.arcgis.gae.gp

import java.nio.file.Paths

import scala.util.control.NonFatal

/**
 * One-time environment initialization for a tool.
 */
object EnvironmentInitializer {
  private var initialized: Boolean = false

  /**
   * Initializes environment for a tool.
   */
  def initializeEnvironment(): Unit = {
    if (!initialized) {
      try {
        // Point Hadoop at the runtime bundled with the server installation.
        val agsHome = System.getenv("AGSSERVER")
        val hadoopHome = Paths.get(agsHome, "framework", "runtime", "hadoop").toString
        System.setProperty("hadoop.home.dir", hadoopHome)
        // Set only after the property is written, so a failure such as an unset AGSSERVER leaves
        // it false and the next call retries.
        initialized = true
      } catch {
        case NonFatal(e) => e.printStackTrace()
      }
    }
  }
}
