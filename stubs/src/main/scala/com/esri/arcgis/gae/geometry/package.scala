// Stand-in for the analytics engine's geometry names under com.esri.arcgis.gae.geometry (the st.geometry types).
package com.esri.arcgis.gae

import com.esri.arcgis.st.{geometry => stg}

/** The st.geometry types under their gae names. */
package object geometry {
  type GeometryType = stg.GeometryType
  val GeometryType: stg.GeometryType.type = stg.GeometryType

  type SpatialReference = stg.SpatialReference
}
