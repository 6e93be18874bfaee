// Stand-in for the analytics engine's Azure Data Lake file system (com.esri.arcgis.st.io.fs.source).
package com.esri.arcgis.st.io.fs.source

import com.esri.arcgis.st.api.io.{FileSystemSource, FileSystemSourceProvider, Property}

/**
  * The folder `folder` of an Azure Data Lake account, reached with a client id and key; here the
  * folder of that name under the site's local cloud store folder (see [[CloudFolders]]).
  */
class AzureDataLakeSource(val clientId: String,
                          val clientKey: String,
                          val authTokenEndPoint: String,
                          val accountFQDN: String,
                          val folder: String) extends FileSystemSource {

  override def fileSystemRoot: String = CloudFolders.root(folder)
}

object AzureDataLakeSource {

  object property {
    val clientId = Property("adls.clientId")
    val clientKey = Property("adls.clientKey")
    val authTokenEndPoint = Property("adls.authTokenEndPoint")
    val accountFQDN = Property("adls.accountFQDN")
    val folder = Property("adls.folder")
  }

  class Provider extends FileSystemSourceProvider {
    override def name: String = "adls"
  }
}
