/*
 * Declares the encryption methods that implementations supply and derives one helper that decrypts
 * the string field values of a JSON tree.
 */
package com.esri.arcgis.gae.ags

import org.json4s.JsonAST.JString
import org.json4s.{JValue, jvalue2monadic}

trait Cryptographer {
  def decrypt(encryptedString: String): String

  def decryptWithPrefix(encryptedString: String): String

  def encrypt(str: String): String

  def encryptWithPrefix(str: String): String

  /**
   * Only fields holding strings are rewritten; other fields pass through unchanged.
   */
  def decryptFieldsWithPrefix(json: JValue): JValue = {
    json.transformField { case (name, JString(value)) => (name, JString(decryptWithPrefix(value)))}
  }
}
