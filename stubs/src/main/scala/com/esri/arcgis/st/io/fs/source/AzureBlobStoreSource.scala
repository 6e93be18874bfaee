// Stand-in for the analytics engine's Azure Blob storage file system (com.esri.arcgis.st.io.fs.source).
package com.esri.arcgis.st.io.fs.source

import com.esri.arcgis.st.api.io.{FileSystemSource, FileSystemSourceProvider, Property}

/**
  * The container `objectStore` of an Azure Blob storage account; here the folder of that name
  * under the site's local cloud store folder (see [[CloudFolders]]).
  */
class AzureBlobStoreSource(val accountName: String,
                           val accountKey: String,
                           val accountEndPoint: String,
                           val objectStore: String) extends FileSystemSource {

  override def fileSystemRoot: String = CloudFolders.root(objectStore)
}

object AzureBlobStoreSource {

  object property {
    val accountName = Property("azureblob.accountName")
    val accountKey = Property("azureblob.accountKey")
    val accountEndPoint = Property("azureblob.accountEndPoint")
    val objectStore = Property("azureblob.objectStore")
  }

  class Provider extends FileSystemSourceProvider {
    override def name: String = "azureblob"
  }
}
