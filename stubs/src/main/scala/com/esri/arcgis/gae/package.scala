// Stand-in for the analytics engine's root names in com.esri.arcgis.gae: the engine's feature types.
package com.esri.arcgis

/** The engine's feature types under their gae names (the same types as in com.esri.arcgis.st). */
package object gae {
  type Feature = st.Feature
  val Feature: st.Feature.type = st.Feature

  /** A feature with an id that lives only as long as the job. */
  type FeatureWithTransientID = st.FeatureWithID

  type AttributeDataType = st.AttributeDataType
  val AttributeDataType: st.AttributeDataType.type = st.AttributeDataType
}
