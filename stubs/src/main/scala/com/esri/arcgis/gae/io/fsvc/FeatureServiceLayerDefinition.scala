// Stand-in for the analytics engine's feature service layer definition reader (com.esri.arcgis.gae.io.fsvc).
package com.esri.arcgis.gae.io.fsvc

import com.esri.arcgis.gae.rdd.FeatureMetadata
import com.esri.arcgis.st.geometry.{GeometryType, SpatialReference}
import com.esri.arcgis.st.time.TimeType
import com.esri.arcgis.st.{Attribute, AttributeDataType, FeatureSchema, GeometryInfo, TimeInfo}
import org.json4s.JsonAST._
import org.json4s.jackson.JsonMethods.{compact, render}
import org.apache.spark.sql.types.StructType

/**
 * What a feature service layer's JSON definition says about its data: the visible fields, the
 * object id field, the geometry type and spatial reference, the time fields, and whether the layer
 * is a view with its own definition query.
 */
case class FeatureServiceLayerDefinition(layerDefinition: JValue) {

  private def string(jv: JValue): Option[String] = jv match {
    case JString(s) if s.nonEmpty => Some(s)
    case _ => None
  }

  /** Field types that are not attributes (geometry and binary columns). */
  private val nonAttributeTypes =
    Set("esriFieldTypeGeometry", "esriFieldTypeBlob", "esriFieldTypeRaster", "esriFieldTypeXML")

  /** The layer's attribute fields, in the order the definition lists them. */
  lazy val visibleAttributes: Seq[Attribute] = (layerDefinition \ "fields") match {
    case JArray(fields) => fields.flatMap { field =>
      (string(field \ "name"), string(field \ "type")) match {
        case (Some(name), Some(esriType)) if !nonAttributeTypes.contains(esriType) =>
          val nullable = field \ "nullable" match {
            case JBool(b) => b
            case _ => true
          }
          Some(Attribute(name, AttributeDataType.fromEsriType(esriType), nullable))
        case _ => None
      }
    }
    case _ => Nil
  }

  def isView: Boolean = layerDefinition \ "isView" match {
    case JBool(b) => b
    case _ => false
  }

  /** The view's definition query (`viewDefinitionQuery`), when not empty. */
  def findViewDefinitionQuery(definition: JValue): Option[String] = string(definition \ "viewDefinitionQuery")

  /** The layer's definition query (`definitionQuery`), when not empty. */
  def findLayerDefinitionQuery(definition: JValue): Option[String] = string(definition \ "definitionQuery")

  def oidFldName: Option[String] = string(layerDefinition \ "objectIdField").orElse {
    (layerDefinition \ "fields") match {
      case JArray(fields) => fields.find(f => string(f \ "type").contains("esriFieldTypeOID")).flatMap(f => string(f \ "name"))
      case _ => None
    }
  }

  def startTimeFieldName: Option[String] = string(layerDefinition \ "timeInfo" \ "startTimeField")

  def endTimeFieldName: Option[String] = string(layerDefinition \ "timeInfo" \ "endTimeField")

  /** Interval with a start and end field, instant with a start field only. */
  def timeType: Option[TimeType] = (startTimeFieldName, endTimeFieldName) match {
    case (Some(_), Some(_)) => Some(TimeType.Interval)
    case (Some(_), None) => Some(TimeType.Instant)
    case _ => None
  }

  def geometryType: Option[GeometryType] =
    string(layerDefinition \ "geometryType").map(GeometryType.fromEsriType).filter(_ != GeometryType.Unknown)

  /** From `sourceSpatialReference`, `extent.spatialReference` or `spatialReference`, the first given. */
  def sref: Option[SpatialReference] =
    Seq(layerDefinition \ "sourceSpatialReference", layerDefinition \ "extent" \ "spatialReference",
      layerDefinition \ "spatialReference").collectFirst { case obj: JObject => obj }.flatMap { obj =>
      (obj \ "wkid", obj \ "latestWkid", obj \ "wkt") match {
        case (JInt(id), _, _) => Some(SpatialReference(id.toInt))
        case (_, JInt(id), _) => Some(SpatialReference(id.toInt))
        case (_, _, JString(wkt)) => Some(SpatialReference(wkt))
        case _ => Some(SpatialReference.fromJson(compact(render(obj))))
      }
    }

  def visibleFeatureSchema: FeatureSchema =
    FeatureSchema(visibleAttributes, geometryType.map(GeometryInfo(_, sref)), timeType.map(TimeInfo(_)))

  /** The visible attribute fields as a Spark schema. */
  def visibleSchema: StructType = FeatureMetadata.fromFeatureSchema(visibleFeatureSchema).schema
}
