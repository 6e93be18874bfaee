package com.esri.arcgis.gae.ags

/** TokenInfo holds a token together with its referrer. */
case class TokenInfo(token: String, referrer: String)
