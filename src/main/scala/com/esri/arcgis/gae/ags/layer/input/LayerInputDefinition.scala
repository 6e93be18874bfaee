/*
 * Turns a JSON layer input string into either a reference to a layer (url, optional token and
 * filter) or an inline feature set converted into a schema plus features. The implicit formats
 * register the custom serializers, so extracting LayerInputDefinition, Attribute or MapGeometry
 * runs through the code here. The layer serializer picks the form by which key the object holds.
 */
package com.esri.arcgis.gae.ags.layer.input

import com.esri.arcgis.st.geometry.{GeometryType, MapGeometry}
import com.esri.arcgis.st.{Attribute, AttributeDataType, Feature, GeometryInfo}
import org.json4s.jackson.JsonMethods._
import org.json4s.{CustomSerializer, DefaultFormats, Formats, JObject, JValue}

object LayerInputDefinition {

  private implicit val defaultFormat: Formats = {
    DefaultFormats + layerInputDefinitionSerializer + attributeSerializer + MapGeometry.jsonSerializer
  }

  def apply(inputDefinition: String): LayerInputDefinition = {
    parse(inputDefinition).extract[LayerInputDefinition]
  }

  private def extractByReference(jv: JValue): LayerInputDefinition = {
    jv.extract[LayerInputByReference]
  }

  private def extractByValue(jv: JValue): LayerInputDefinition = {
    // Attribute data
    val attributes = (jv \ "layerDefinition" \ "fields").extract[Seq[Attribute]]
    // GeometryType
    val geometryType = (jv \ "layerDefinition" \ "geometryType").extractOpt[String].map( GeometryType.fromEsriType )
    // Spatial reference, taken from the first feature that has one
    val featureDefinitions = (jv \ "featureSet" \ "features").extract[Seq[FeatureDefinition]]
    // Yields None when no feature has both a geometry and a spatial reference.
    val spatialReference = featureDefinitions.collectFirst {
      case featureDefinition if featureDefinition.geometry != null && featureDefinition.geometry.getSpatialReference != null => featureDefinition.geometry.getSpatialReference
    }
    // Geometry info exists only when the layer definition names a geometry type.
    val featureSchema = new com.esri.arcgis.st.FeatureSchema(attributes, geometryType map { GeometryInfo(_, spatialReference) }, None)
    val features = featureDefinitions map { featureDefinition =>
      val geometry = if (featureDefinition.geometry == null) null else featureDefinition.geometry.getGeometry
      // Sized to the schema, so unset slots stay null; e.g. fields [a, b] with attributes {b: 1,
      // c: 2} give [null, 1].
      val attributes = Array.ofDim[Any](featureSchema.attributes.length)
      // Attributes not present in the schema are ignored
      for ((name, value) <- featureDefinition.attributes) {
        val attributeIndex = featureSchema.attributeIndex(name)
        if (attributeIndex >= 0) attributes.update(attributeIndex, value)
      }
      Feature(attributes, geometry, null)
    }
    LayerInputByValue(featureSchema, features)
  }

  object layerInputDefinitionSerializer extends CustomSerializer[LayerInputDefinition](_ => (
    {
      // The url test runs first, so an object holding both url and featureSet is read as a
      // reference.
      case jv: JObject if jv.values.contains("url") => extractByReference(jv)
      case jv: JObject if jv.values.contains("featureSet") => extractByValue(jv)
      // Non-object values, or objects with neither key, fail here.
      case _ => throw new IllegalArgumentException("Not a valid layer definition")
    },
    {
      case layerInputDefinition: LayerInputDefinition => ???
    }
  ))

  private object attributeSerializer extends CustomSerializer[Attribute](_ => (
    {
      case jv: JValue =>
        // A missing name or type makes extraction fail.
        Attribute((jv \ "name").extract[String], AttributeDataType.fromEsriType((jv \ "type").extract[String]), true)
    },
    {
      case attribute: Attribute => ???
    }
  ))

  /**
   * Geometry is null for features without one, which extractByValue checks before use.
   */
  private case class FeatureDefinition(geometry: MapGeometry, attributes: Map[String, Any])

}
sealed trait LayerInputDefinition

case class LayerInputByValue(featureSchema: com.esri.arcgis.st.FeatureSchema, features: Seq[com.esri.arcgis.st.Feature]) extends LayerInputDefinition

case class LayerInputByReference(url: String, token: Option[String], filter: Option[String]) extends LayerInputDefinition
