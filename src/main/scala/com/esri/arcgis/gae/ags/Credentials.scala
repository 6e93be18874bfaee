/*
 * Defines two credential kinds: username/password, with the password kept as a char array, and a
 * token with its referrer.
 */
package com.esri.arcgis.gae.ags

trait Credentials

object Credentials {

  class UserPass private(val username: String, val password: Array[Char]) extends Credentials

  case class Token(token: String, referrer: String) extends Credentials

  object UserPass {
    def apply(username: String, password: String): UserPass = new UserPass(username, password.toCharArray)

    /**
     * Matching rebuilds the password as a String.
     */
    def unapply(cred: UserPass): Option[(String, String)] = Some(cred.username, new String(cred.password))
  }

}
