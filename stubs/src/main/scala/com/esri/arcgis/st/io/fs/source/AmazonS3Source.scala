// Stand-in for the analytics engine's Amazon S3 file system (com.esri.arcgis.st.io.fs.source).
package com.esri.arcgis.st.io.fs.source

import com.esri.arcgis.st.api.io.Property

/**
 * The object store `objectStore` of Amazon S3, reached with `auth`; here the folder of that name
 * under the site's local cloud store folder (see [[CloudFolders]]).
 */
class AmazonS3Source(auth: AmazonS3Source.Authentication, objectStore: String) extends CloudFolderSource(objectStore)

object AmazonS3Source {

  /** How the store is accessed. */
  sealed trait Authentication extends Serializable

  object Authentication {
    case class AccessKey(accessKey: String, secretKey: String) extends Authentication
    case object IAMRole extends Authentication
    case object Anonymous extends Authentication
  }

  /** Values of the access mode property. */
  val ModeAccessKey = "accessKey"
  val ModeIAMRole = "iamRole"
  val ModeAnonymous = "anonymous"

  object property {
    val objectStore = Property("s3.objectStore")
    val accessMode = Property("s3.accessMode")
    val accessKey = Property("s3.accessKey")
    val secretKey = Property("s3.secretKey")
  }

  class Provider {
    def name: String = "s3"
  }
}
