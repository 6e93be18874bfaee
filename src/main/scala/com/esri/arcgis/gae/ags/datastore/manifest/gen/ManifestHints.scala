/*
 * Parses lines of the form dataset.property=value into a map from each dataset to its property
 * map, dropping blank lines, lines starting with # and lines that don't match.
 */
package com.esri.arcgis.gae.ags.datastore.manifest.gen

import java.io.InputStream

import scala.io.Source

object ManifestHints {

  def empty = Map.empty[String, Map[String, String]]

  // sample.enabled = true
  def apply(string: String): ManifestHints = apply(Source.fromString(string).getLines())

  // sample.enabled = true
  def apply(inputStream: InputStream): ManifestHints = apply(Source.fromInputStream(inputStream, "UTF-8").getLines())

  def apply(lines: Iterator[String]): ManifestHints = {
    // The dataset ends at the first dot and the property at the next equals sign, so
    // "sample.enabled = true" gives "sample", "enabled " and " true", with inner spaces kept.
    val recordRegex = """^(.+?)\.(.+?)=(.+)$""".r
    val parsed = lines.map(_.trim).flatMap {
      case line if line.startsWith("#") => Nil
      case line if line.isEmpty => Nil
      case recordRegex(dataset, property, value) => Seq((dataset, (property, value)))
      case _ => Nil
    }
    // If a dataset and property repeat, toMap keeps the later value.
    parsed.toSeq.groupBy(tuple => tuple._1).map {
      case (dataset, properties) => (dataset, properties.map(tuple => tuple._2).toMap)
    }
  }

}
