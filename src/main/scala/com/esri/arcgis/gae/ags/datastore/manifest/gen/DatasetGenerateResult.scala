/*
 * Wraps a ManifestDataset and renders it three ways: as a json4s JValue, as pretty-printed JSON
 * built from that JValue, and as a plain-text summary of the dataset's name, fields, geometry and
 * time. Both JSON paths use ManifestHelper.manifestDefaultFormats, so the JSON shape follows
 * whatever serializers those formats carry.
 */
package com.esri.arcgis.gae.ags.datastore.manifest.gen

import com.esri.arcgis.gae.ags.datastore.manifest.ManifestDataset
import org.json4s.jackson.Serialization
import org.json4s.{Extraction, JValue}

case class DatasetGenerateResult(dataset: ManifestDataset) {

  def toJValue: JValue = {
    implicit val formats = ManifestHelper.manifestDefaultFormats
    Extraction.decompose(dataset)
  }

  def toJsonString: String = {
    implicit val formats = ManifestHelper.manifestDefaultFormats
    // toJValue sets up its own formats, so this implicit is only for writePretty.
    Serialization.writePretty(toJValue)
  }

  def toFormattedString: String = {
    val builder = StringBuilder.newBuilder
    builder.append(s"Name = ${dataset.name}\n")

    builder.append(s"Fields:\n")
    dataset.schema.fields.foreach{ f =>
      builder.append(s" ${f.name} (${f.`type`.esriTypeString})\n")
    }

    // The geometry and time blocks follow the same rules: a missing block prints "N/A", a missing
    // reference prints "N/A", and the Format Fields header appears whenever the fields option is
    // defined, even if its list is empty.
    dataset.geometry match {
      case Some(geometry) =>
        builder.append(s"Geometry:\n")
        builder.append(s" Type = ${geometry.geometryType}\n")
        builder.append(s" Reference = ${geometry.spatialReference.getOrElse("N/A")}\n")
        geometry.fields.foreach{ fields =>
          builder.append(s" Format Fields: \n")
          fields.foreach{ f =>
            builder.append(s"  Name=${f.name}\n")
            f.role.foreach { role =>
              builder.append(s"  Role=$role\n")
            }
            // Absent or empty formats omit the Formats line rather than printing a blank value.
            if (f.formats.exists(_.nonEmpty)) {
              builder.append(s"  Formats=${f.formats.get.mkString(", ")}\n")
            }
          }
        }
      case None =>
        builder.append(s"Geometry: N/A\n")
    }

    dataset.time match {
      case Some(time) =>
        builder.append(s"Time:\n")
        builder.append(s" Type = ${time.timeType}\n")
        builder.append(s" Reference = ${time.timeReference.getOrElse("N/A")}\n")
        time.fields.foreach{ fields =>
          builder.append(s" Format Fields: \n")
          fields.foreach{ f =>
            builder.append(s"  Name=${f.name}\n")
            f.role.foreach { role =>
              builder.append(s"  Role=$role\n")
            }
            if (f.formats.exists(_.nonEmpty)) {
              builder.append(s"  Formats=${f.formats.get.mkString(", ")}\n")
            }
          }
        }
      case None =>
        builder.append(s"Time: N/A\n")
    }

    builder.mkString
  }
}
