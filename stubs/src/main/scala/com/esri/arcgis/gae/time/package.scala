// Stand-in for the analytics engine's time names under com.esri.arcgis.gae.time (the st.time types).
package com.esri.arcgis.gae

import com.esri.arcgis.st.{time => stt}

/** The st.time types under their gae names. */
package object time {
  type TimeType = stt.TimeType
  val TimeType: stt.TimeType.type = stt.TimeType

  type TimeReference = stt.TimeReference
}
