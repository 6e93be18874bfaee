package com.esri.arcgis.gae.ags

import javax.net.ssl.SSLContext

import scala.util.Try

/**
 * The SSL context for connections that check certificates: the JVM's default one, which trusts
 * the certificates of its configured trust store.
 */
private[ags] object SSLUtil {
  lazy val getContext: Option[SSLContext] = Try(SSLContext.getDefault).toOption
}
