// Stand-in for the GP server's secret encoder (com.esri.arcgis.discovery.security).
package com.esri.arcgis.discovery.security

/**
 * The site keeps its secrets plain, so there is no encoder or decoder here: a plain value passes
 * through unchanged, and a value marked as encrypted (starting with [[Cryptographer.Prefix]]) is
 * refused, since it cannot be read.
 */
class Cryptographer {

  def decrypt(encryptedString: String): String = plain(encryptedString)

  def decryptWithPrefix(encryptedString: String): String = plain(encryptedString)

  /** The value unchanged: the site stores secrets plain. */
  def encrypt(str: String): String = plain(str)

  /** The value unchanged: the site stores secrets plain. */
  def encryptWithPrefix(str: String): String = plain(str)

  private def plain(value: String): String = {
    if (value != null && value.startsWith(Cryptographer.Prefix))
      throw new UnsupportedOperationException("an encrypted value cannot be read here: site.json must hold it plain")
    value
  }
}

object Cryptographer {
  /** The mark of an encrypted value. */
  val Prefix = "{crypt}"
}
