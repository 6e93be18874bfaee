/*
 * Bundles optional portal item, drawing and classification settings and attaches them to a feature
 * RDD by wrapping it, so later result code can read them through HasExtendedProperties.
 */
package com.esri.arcgis.gae.gp.result

import com.esri.arcgis.gae.gp.renderer.{DrawingInfo, PortalItemProperties}
import com.esri.arcgis.gae.rdd.{FeatureMetadata, FeatureRDD, WrappedFeatureRDD}

case class ExtendedProperties(portalItemProperties: Option[PortalItemProperties] = None,
                              drawingInfo: Option[DrawingInfo] = None,
                              classificationDef: Option[Map[String, Any]] = None) {

  def applyTo(features: FeatureRDD): FeatureRDD = {
    new WrappedFeatureRDD(features, FeatureMetadata.fromFeatureSchema(features.featureSchema)) with HasExtendedProperties {
      // Transient lazy, so the field is left out when the RDD is serialized and resolved on first
      // access.
      @transient lazy val extendedProperties = ExtendedProperties.this
    }
  }

}
