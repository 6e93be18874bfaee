/*
 * Wraps the ArcGIS discovery Cryptographer behind this package's Cryptographer trait, forwarding
 * each of the four calls unchanged.
 */
package com.esri.arcgis.gae.ags.local

import com.esri.arcgis.discovery.security.{Cryptographer => AGSCryptographer}
import com.esri.arcgis.gae.ags.Cryptographer

class LocalCryptographer extends Cryptographer {
  /**
   * Lazy, so the underlying cryptographer is built on first use rather than at construction.
   */
  lazy private val base = new AGSCryptographer
  def decrypt(encryptedString: String): String = base.decrypt(encryptedString)
  def decryptWithPrefix(encryptedString: String): String = base.decryptWithPrefix(encryptedString)
  def encrypt(str: String): String = base.encrypt(str)
  def encryptWithPrefix(str: String): String = base.encryptWithPrefix(str)
}
