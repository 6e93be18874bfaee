/*
 * Declares a contract for a client of an ArcGIS Server admin endpoint, whose companion factory
 * always builds the local implementation.
 */
package com.esri.arcgis.gae.ags

import com.esri.arcgis.gae.ags.TrustedServerClient.ServerAdminInfo
import com.esri.arcgis.gae.ags.local.LocalTrustedServerClient

object TrustedServerClient {

  case class ServerAdminInfo(currentversion: String, fullVersion: String, currentbuild: String, loggedInUser: String, loggedInUserPrivilege: String)

  def apply(token: String, referrer: String, adminUrl: String, serverID: String, webgisServerTrustKey: Option[String]): TrustedServerClient = {
    // The constructor takes adminUrl first and token second, the reverse of the order apply
    // receives them in.
    new LocalTrustedServerClient(adminUrl, token, referrer, serverID, webgisServerTrustKey)
  }

}

trait TrustedServerClient {

  val cryptographer: Cryptographer

  val dataspace: DataspaceClient

  val services: ServicesClient

  def serverID: String

  /**
   * Optional, although apply requires the token as a plain String.
   */
  def token: Option[String]

  def referrer: Option[String]

  def serverAdminInfo: ServerAdminInfo

  def adminUrl: String

}
