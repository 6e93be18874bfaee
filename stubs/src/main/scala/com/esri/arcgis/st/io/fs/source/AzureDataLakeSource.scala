// Stand-in for the analytics engine's Azure Data Lake file system (com.esri.arcgis.st.io.fs.source).
package com.esri.arcgis.st.io.fs.source

import com.esri.arcgis.st.api.io.Property

/**
 * The folder `folder` of an Azure Data Lake account, reached with a client id and key; here the
 * folder of that name under the site's local cloud store folder (see [[CloudFolders]]).
 */
class AzureDataLakeSource(clientId: String, clientKey: String, authTokenEndPoint: String, accountFQDN: String, folder: String)
  extends CloudFolderSource(folder)

object AzureDataLakeSource {

  object property {
    val clientId = Property("adls.clientId")
    val clientKey = Property("adls.clientKey")
    val authTokenEndPoint = Property("adls.authTokenEndPoint")
    val accountFQDN = Property("adls.accountFQDN")
    val folder = Property("adls.folder")
  }

  class Provider {
    def name: String = "adls"
  }
}
