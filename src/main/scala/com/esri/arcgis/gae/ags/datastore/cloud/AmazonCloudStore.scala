/*
 * Builds an Amazon S3 cloud store, either from authentication plus an object store name or from a
 * data item. The class turns its authentication into a flat string property map keyed by
 * AmazonS3Source property names. The companion's apply checks the item's type and provider and
 * extracts its info JSON, then parses a second JSON held in its connection string to choose
 * IAM-role or access-key authentication. All errors come back as a Failure, not as thrown
 * exceptions.
 */
package com.esri.arcgis.gae.ags.datastore.cloud

import com.esri.arcgis.gae.ags.{DataItem, DataItemType, Messages}
import com.esri.arcgis.st.io.fs.FileSystemDataSource
import com.esri.arcgis.st.io.fs.source.AmazonS3Source
import org.json4s._
import org.json4s.jackson.JsonMethods.parse

import scala.collection.mutable
import scala.util.{Failure, Success, Try}

class AmazonCloudStore(auth: AmazonS3Source.Authentication, objectStore: String) extends CloudStore(
  new AmazonS3Source(auth, objectStore)) {

  override def provider: CloudStore.Provider.Amazon.type = CloudStore.Provider.Amazon

  /**
   * The access mode is set for every authentication case, but the key and secret are set only for
   * AccessKey.
   */
  override def fileSystemProperties: Map[String, String] = {
    val props = mutable.HashMap[String, String]()
    props(FileSystemDataSource.FileSystemPropertyKey) = new AmazonS3Source.Provider().name
    props(AmazonS3Source.property.objectStore.name) = objectStore

    auth match {
      case AmazonS3Source.Authentication.AccessKey(key, secret) =>
        props(AmazonS3Source.property.accessMode.name) = AmazonS3Source.ModeAccessKey
        props(AmazonS3Source.property.accessKey.name) = key
        props(AmazonS3Source.property.secretKey.name) = secret
      case AmazonS3Source.Authentication.IAMRole =>
        props(AmazonS3Source.property.accessMode.name) = AmazonS3Source.ModeIAMRole
      case AmazonS3Source.Authentication.Anonymous =>
        props(AmazonS3Source.property.accessMode.name) = AmazonS3Source.ModeAnonymous
    }

    props.toMap
  }
}

object AmazonCloudStore extends CloudStore.Factory {

  import Messages._

  /**
   * The json4s extract calls below need these formats.
   */
  private implicit val formats = DefaultFormats

  private case class DataItemInfo(connectionString: String, objectStore: Option[String], tableStore: Option[String])

  private case class DataItemConnectionString(accessKeyId: Option[String], secretAccessKey: Option[String], credentialType: Option[String])

  // apply factory method to create an instance using a data item
  def apply(dataItem: DataItem): Try[AmazonCloudStore] = {
    Try {
      // A failed require throws IllegalArgumentException, which the outer Try turns into a
      // Failure.
      require(dataItem.`type` == DataItemType.CloudStore)
      require(dataItem.provider.flatMap(CloudStore.Provider.apply).contains(CloudStore.Provider.Amazon))
      // An absent info makes get throw, and that becomes CLOUD_STORE_ITEM_INFO_INVALID.
      Try(dataItem.info.get.extract[DataItemInfo]) match {
        case Success(info) =>
          Try {
            // The connection string is itself JSON text, so it is parsed separately.
            parse(info.connectionString).extract[DataItemConnectionString]
          } match {
            case Success(conn) =>
              // This sits outside the inner Trys, so its error reaches the caller unwrapped.
              val objectStore = info.objectStore.getOrElse {
                throw DATA_ITEM_MISSING_PROPERTY("objectStore").asException()
              }
              val auth =
                // A credentialType such as "iamrole" also matches; any other or absent value needs
                // both keys, and Anonymous never results.
                if (conn.credentialType.exists(_.equalsIgnoreCase("IAMRole")))
                  AmazonS3Source.Authentication.IAMRole
                else
                  AmazonS3Source.Authentication.AccessKey(
                    conn.accessKeyId.getOrElse { throw BDFS_CONNECTION_STRING_ITEM_MISSING("accessKeyId").asException() },
                    conn.secretAccessKey.getOrElse { throw BDFS_CONNECTION_STRING_ITEM_MISSING("secretAccessKey").asException() }
                  )
              new AmazonCloudStore(auth, objectStore)
            case Failure(e) => throw Messages("CLOUD_STORE_ITEM_INFO_INVALID").asException(e)
          }
        case Failure(e) => throw Messages("CLOUD_STORE_ITEM_INFO_INVALID").asException(e)
      }
    }
  }
}
