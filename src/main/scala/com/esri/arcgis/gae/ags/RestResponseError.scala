/*
 * A runtime exception whose message puts the failing URL after the text.
 */
package com.esri.arcgis.gae.ags

class RestResponseError(url: String, message: String) extends RuntimeException(s"$message : $url")
