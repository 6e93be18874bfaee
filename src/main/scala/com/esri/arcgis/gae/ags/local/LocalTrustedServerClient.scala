/*
 * Bundles a trusted-server REST connection with a local cryptographer and with dataspace and
 * services clients that both send their calls through this same instance.
 */
package com.esri.arcgis.gae.ags.local

import com.esri.arcgis.gae.ags._

class LocalTrustedServerClient private[ags](adminUrl: String, token: String, referrer: String, serverID: String, webgisServerTrustKey: Option[String])
  extends BaseTrustedServerRestClient(adminUrl, Some(token), Some(referrer), serverID, webgisServerTrustKey) with TrustedServerClient {

  val cryptographer: Cryptographer = new LocalCryptographer()
  val dataspace: DataspaceClient = new RestDataspaceClient(this, cryptographer)
  val services: ServicesClient = new RestServicesClient(this)
}
