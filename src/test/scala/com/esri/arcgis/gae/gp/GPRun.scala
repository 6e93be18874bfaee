package com.esri.arcgis.gae.gp

import java.io.{ByteArrayOutputStream, PrintStream}

import com.esri.arcgis.discovery.util.SiteConfig
import com.esri.arcgis.host.GPServer

/** Runs one tool through the start, in-process, as a user of the GP server would. */
object GPRun {

  /** The exit code and the printed lines. */
  def apply(toolbox: String, tool: String, values: (String, String)*): (Int, Seq[String]) = {
    val out = new ByteArrayOutputStream
    val code = GPServer.run(Seq(toolbox, tool) ++ values.map { case (k, v) => s"$k=$v" }, new PrintStream(out, true, "UTF-8"))
    val lines = out.toString("UTF-8").split("\n").toSeq
    lines.foreach(println)
    (code, lines)
  }

  def tools(tool: String, values: (String, String)*): (Int, Seq[String]) = apply("GeoAnalyticsTools", tool, values: _*)

  /** The site's server URL (site.json). */
  def serverUrl: String = SiteConfig.string(SiteConfig.json \ "server", "url")

  /** A test data file as a start argument. */
  def file(name: String): String = "@" + getClass.getResource("/" + name).getPath

  /** The value printed for an output parameter, up to the next output's line. */
  def output(lines: Seq[String], name: String): String = {
    val value = lines.dropWhile(!_.startsWith(s"$name = "))
    (value.take(1).map(_.drop(name.length + 3)) ++ value.drop(1).takeWhile(!_.matches("\\w+ = .*"))).mkString("\n")
  }
}
