// Stand-in for the analytics engine's Azure Blob storage file system (com.esri.arcgis.st.io.fs.source).
package com.esri.arcgis.st.io.fs.source

import com.esri.arcgis.st.api.io.Property

/**
 * The container `objectStore` of an Azure Blob storage account; here the folder of that name
 * under the site's local cloud store folder (see [[CloudFolders]]).
 */
class AzureBlobStoreSource(accountName: String, accountKey: String, accountEndPoint: String, objectStore: String)
  extends CloudFolderSource(objectStore)

object AzureBlobStoreSource {

  object property {
    val accountName = Property("azureblob.accountName")
    val accountKey = Property("azureblob.accountKey")
    val accountEndPoint = Property("azureblob.accountEndPoint")
    val objectStore = Property("azureblob.objectStore")
  }

  class Provider {
    def name: String = "azureblob"
  }
}
