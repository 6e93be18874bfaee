/*
 * Reads a manifest JSON document to list dataset names and to find one dataset entry, matched by
 * name without regard to case, then extracts it into a ManifestDataset. Extraction, like the
 * companion's string serialize and deserialize helpers, relies on a shared json4s Formats. That
 * Formats adds custom serializers for field, geometry and time types to the defaults.
 */
package com.esri.arcgis.gae.ags.datastore.manifest.gen

import com.esri.arcgis.gae.EsriFieldType
import com.esri.arcgis.gae.ags.datastore.manifest.ManifestDataset
import com.esri.arcgis.gae.geometry.GeometryType
import com.esri.arcgis.gae.io._
import com.esri.arcgis.gae.time.TimeType
import com.esri.core.geometry.Geometry
import org.json4s.JsonAST.JArray
import org.json4s._
import org.json4s.jackson.{JsonMethods => Json}

/**
 * Helper class for working with manifest files.
 * @param manifest Manifest JSON
 */
private[gae] class ManifestHelper(manifest: JValue) {

  /**
   * Brings the companion's serializers into scope so extract can map enum-like strings in dataset
   * entries.
   */
  implicit val formats = ManifestHelper.manifestDefaultFormats

  /**
   * Lists the dataset names found in this manifest.
   * @return Dataset names (may be none)
   */
  def listDatasetNames(): Seq[String] = {
    // The path lookup can give a single JString or a JArray of names, so both shapes are handled;
    // any other result gives Nil.
    manifest \ "datasets" \ "name" match {
      case JString(dataset) => Seq(dataset)
      // Non-string name values are skipped rather than failing the listing.
      case JArray(datasets) => datasets.flatMap {
        case JString(dataset) => Some(dataset)
        case _ => None
      }
      case _ => Nil
    }
  }

  /**
   * Gets the dataset description from the manifest.
   * @param datasetName Dataset name
   * @return Dataset description (may be empty)
   */
  def getDataset(datasetName: String): Option[ManifestDataset] = {
    // Extraction uses the implicit formats and throws if the entry does not fit ManifestDataset.
    findDataset(datasetName).map(_.extract[ManifestDataset])
  }

  // Finds the dataset entry whose name matches, ignoring case
  private def findDataset(datasetName: String): Option[JValue] = {
    manifest \ "datasets" match {
      case JArray(datasets) =>
        // With duplicate names, the first entry wins; "Roads" matches "roads".
        datasets.find { dataset =>
          dataset \ "name" match {
            case JString(name) => name.equalsIgnoreCase(datasetName)
            case _ => false
          }
        }
      case _ => None
    }
  }

}

object ManifestHelper {

  class FieldTypeSerializer extends CustomSerializer[EsriFieldType](format => (
    {
      case JString(fieldType) => EsriFieldType.fromEsriType(fieldType)
    },
    {
      case fieldType: EsriFieldType => JString(fieldType.esriTypeString)
    }
    ))

  class GeometryTypeSerializer extends CustomSerializer[GeometryType](format => (
    {
      case JString(geometryType) => GeometryType.fromEsriType(geometryType)
    },
    {
      case geometryType: Geometry.Type => JString(GeometryType.toEsriTypeString(geometryType))
    }
    ))

  class TimeTypeSerializer extends CustomSerializer[TimeType](format => (
    {
      // Only these two strings are recognised as time types.
      case JString("instant") => TimeType.Instant
      case JString("interval") => TimeType.Interval
    },
    {
      case TimeType.Instant => JString("instant")
      case TimeType.Interval => JString("interval")
    }
    ))

  /**
   * Both the class and the helpers below rely on this one set.
   */
  implicit val manifestDefaultFormats = DefaultFormats +
    new SpatialReferenceSerializer + new TimeReferenceSerializer + new MapGeometrySerializer +
    new FieldTypeSerializer + new GeometryTypeSerializer + new TimeTypeSerializer

  def serializeDefault[T <: AnyRef](obj: T) = {
    org.json4s.jackson.Serialization.write(obj)
  }

  /**
   * The Manifest lets json4s build T by reflection during extract.
   */
  def deserializeDefault[T <: AnyRef](json: String)(implicit mf: Manifest[T]): T = {
    Json.parse(json).extract[T]
  }

}
