// Stand-in for the GP server's folder finder (com.esri.arcgis.discovery.util).
package com.esri.arcgis.discovery.util

import java.io.File

/**
 * The server's folders: logs and statistics under the site's runtime folder, configuration
 * (`framework/etc`) under the site folder.
 */
object PathFinder {

  def getDefaultLogHomeDir: String = new File(SiteConfig.runtimeDir, "logs").getPath

  /** The configuration folder; with `create`, made when missing. */
  def getEtcDir(create: Boolean): String = {
    val dir = new File(SiteConfig.siteDir, "framework" + File.separator + "etc")
    if (create) dir.mkdirs()
    dir.getPath
  }

  def getDefaultStatsDir: String = new File(SiteConfig.runtimeDir, "stats").getPath
}
