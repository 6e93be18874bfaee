// Stand-in for the analytics engine's DataFrame column encodings (com.esri.arcgis.st.spark.df.encoding).
package com.esri.arcgis.st.spark.df.encoding

/** How geometry is written to a DataFrame column. */
object GeometryEncoding {

  sealed trait Type extends Serializable

  object Type {
    /** JSON text. */
    case object EsriJSON extends Type
  }
}

/** How time is written to DataFrame columns. */
object TimeEncoding {

  sealed trait Type extends Serializable

  object Type {
    /** Timestamp columns. */
    case object Timestamps extends Type
  }
}
