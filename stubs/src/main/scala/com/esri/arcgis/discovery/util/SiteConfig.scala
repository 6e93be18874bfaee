// Stand-in for the GP server's site configuration store: reads the site settings from $AGSSERVER/site.json.
package com.esri.arcgis.discovery.util

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import org.json4s._
import org.json4s.jackson.JsonMethods

/**
 * The site's settings, read once from `site.json` in the site folder named by the `AGSSERVER`
 * environment variable. Relative paths in the file are relative to the site folder.
 */
object SiteConfig {

  /** The site folder (`$AGSSERVER`). */
  lazy val siteDir: File = {
    val dir = System.getenv("AGSSERVER")
    if (dir == null || dir.isEmpty) throw new IllegalStateException("AGSSERVER is not set: it must name the site folder")
    new File(dir).getAbsoluteFile
  }

  /** The whole of `site.json`. */
  lazy val json: JValue = {
    val file = new File(siteDir, "site.json")
    JsonMethods.parse(new String(Files.readAllBytes(file.toPath), StandardCharsets.UTF_8))
  }

  /** The folder of the site's runtime state (`runtimeFolder`), created on first use. */
  lazy val runtimeDir: File = {
    val dir = resolve(string(json, "runtimeFolder"))
    dir.mkdirs()
    dir
  }

  /** A path of the site file as a file: absolute as given, relative against the site folder. */
  def resolve(path: String): File = {
    val f = new File(path)
    if (f.isAbsolute) f else new File(siteDir, path).toPath.normalize.toFile
  }

  /** The string at `key` of `obj`; throws when absent or not a string. */
  def string(obj: JValue, key: String): String = obj \ key match {
    case JString(s) => s
    case JNothing | JNull => throw new NoSuchElementException(s"site.json: '$key' is missing")
    case other => throw new IllegalArgumentException(s"site.json: '$key' is not a string: $other")
  }

  /** The elements of the array at `key` of `obj` (none when absent). */
  def array(obj: JValue, key: String): List[JValue] = obj \ key match {
    case JArray(values) => values
    case _ => Nil
  }
}
