/*
 * Turns an http or https catalog-server URL into a layer input handler, then reads the named
 * dataset from a manifest-backed data store as a feature RDD. The companion's tryGet takes the
 * share and dataset names from the path segments around "BigDataCatalogServer". It asks the portal
 * for a private URL, looks up that URL's data store ID, and builds the handler. readInternal loads
 * the store and its manifest, builds metadata from the manifest entry, and loads the dataset.
 * Known manifest mapping errors come back as localized failures naming the dataset and share.
 */
package com.esri.arcgis.gae.ags.layer.input

import java.net.URI

import com.esri.arcgis.gae.ags.datastore.manifest.{DatasetField, DatasetMetadata, ManifestDataStoreFactory}
import com.esri.arcgis.gae.ags.datastore.{DataStoreManifestNotFound, DatasetNotFound}
import com.esri.arcgis.gae.ags._
import com.esri.arcgis.gae.l10n.LocalizableLogger
import com.esri.arcgis.gae.{GAContext, rdd}
import com.esri.arcgis.st.io.discovery.MappedFieldsOverlayRDD
import com.esri.arcgis.gae.ags.datastore.manifest.gen.ManifestHelper
import org.apache.spark.rdd.RDD

import scala.util.control.NonFatal
import scala.util.{Try, Success, Failure}

class ManifestDataStoreLayerInputHandler(
  server: TrustedServerClient,
  locator: DataItemLocator,
  shareName: String,
  datasetName: String,
  options: LayerInputOptions
) extends GPLayerInputHandler(options) {
  import com.esri.arcgis.st.io.discovery.{MappedTimeIntervalMissingRole, MappedTimeFormatInvalid, MappedTimeFormatFieldTypeNotValid, MappedTimeFormatNeededForFieldType, MappedGeometryInvalid}
  import com.esri.arcgis.gae.ags.datastore.manifest.{ManifestObjectNotValid, GenericManifestException}
  import org.json4s.jackson.Serialization.write

  /**
   * Non-fatal exceptions thrown anywhere in the body, including failures rethrown from
   * loadDataStore and loadDataset, end up in the catch below and return as a Failure rather than
   * escaping.
   */
  override def readInternal(ga: GAContext): Try[rdd.FeatureRDD] = try {
    ManifestDataStoreFactory.loadDataStore(locator)(server, ga) match {
      case Success(dataStore) =>
        val manifest = server.dataspace.getItemManifest(locator) getOrElse {
          throw new DataStoreManifestNotFound(locator)
        }
        val manifestHelper = new ManifestHelper(manifest)
        val manifestDataset = manifestHelper.getDataset(datasetName) getOrElse {
          throw new DatasetNotFound(datasetName)
        }
        // Fields come from the manifest schema. The format object is written as a JSON string
        // using the manifest default formats, and stays None when the manifest gives no format.
        val datasetMetadata = {
          val fields = manifestDataset.schema.fields map DatasetField.fromManifestField
          implicit val formats = ManifestHelper.manifestDefaultFormats
          val format = manifestDataset.format map (write(_))
          DatasetMetadata(fields, formatProperties = format)
        }
        // The existence check runs before loading, so a dataset listed in the manifest but absent
        // from the store fails with DatasetNotFound.
        if (dataStore.datasetExists(manifestDataset.name, datasetMetadata)) {
          dataStore.loadDataset(manifestDataset.name, datasetMetadata) match {
            case Success(dataStoreRDD: RDD[_]) =>
              // The overlay is applied when either geometry or time is defined. For example,
              // geometry Some with time None still wraps the RDD, while (None, None) passes the
              // loaded RDD through unchanged.
              val featureRDD = (manifestDataset.geometry, manifestDataset.time) match {
                case (Some(_), _) | (_, Some(_)) =>
                  new MappedFieldsOverlayRDD(dataStoreRDD, manifestDataset.geometry, manifestDataset.time)
                case (None, None) => dataStoreRDD
              }
              Success(rdd.FeatureRDD.fromFeatureSchemaRDD(featureRDD))
            // A successful load whose value is not an RDD becomes an UnsupportedOperationException
            // carrying that value's string form.
            case Success(x) => throw new UnsupportedOperationException(x.toString)
            case Failure(e) => throw e
          }
        } else throw new DatasetNotFound(manifestDataset.name)
      case Failure(e) => throw e
    }
  } catch {
    // Geometry mapping errors report "geometry" as the jsonObject parameter, and the four time
    // mapping errors report "time".
    case e: MappedGeometryInvalid =>
      Messages("DS_MF_INVALID_OBJECT", manifestErrorParams("geometry")) asFailure e
    case e: MappedTimeFormatNeededForFieldType =>
      Messages("DS_MF_INVALID_OBJECT", manifestErrorParams("time")) asFailure e
    case e: MappedTimeFormatInvalid =>
      Messages("DS_MF_INVALID_OBJECT", manifestErrorParams("time")) asFailure e
    case e: MappedTimeIntervalMissingRole =>
      Messages("DS_MF_INVALID_OBJECT", manifestErrorParams("time")) asFailure e
    case e: MappedTimeFormatFieldTypeNotValid =>
      Messages("DS_MF_INVALID_OBJECT", manifestErrorParams("time")) asFailure e
    case e: ManifestObjectNotValid =>
      // The invalid-object error supplies its own jsonObject name for the message.
      Messages("DS_MF_INVALID_OBJECT", manifestErrorParams(e.jsonObject)) asFailure e
    case e: GenericManifestException =>
      Messages("DS_MF_GENERIC_FORMAT_ERROR", manifestErrorParams()) asFailure e
    // Any other non-fatal exception is returned unchanged as a Failure.
    case NonFatal(e) => new Failure(e)
  }

  /**
   * Parameters for the DS_MF_INVALID_OBJECT message, naming the offending manifest object.
   */
  private def manifestErrorParams(jsonObject: String) = Map(
    "datasetName" -> datasetName,
    "fileShareName" -> shareName,
    "jsonObject" -> jsonObject
  )

  /**
   * Same parameters without jsonObject, used for the generic format error.
   */
  private def manifestErrorParams() = Map(
    "datasetName" -> datasetName,
    "fileShareName" -> shareName
  )

}

object ManifestDataStoreLayerInputHandler extends GPLayerInputHandlerFactory {

  // Extracts (share name, dataset name) from the path segments around "BigDataCatalogServer"
  object BigDataCatalogServer {
    /**
     * Matches the first segment equal to "BigDataCatalogServer", ignoring case, when it has a
     * segment on each side. For example, "/a/share1/BigDataCatalogServer/ds1" splits into "", "a",
     * "share1", "BigDataCatalogServer", "ds1". The pivot is 3, which gives ("share1", "ds1").
     */
    def unapply(uri: URI): Option[(String,String)] = {
      val parts = uri.getPath.split("/").toSeq
      val serviceTypePivot = parts.indexWhere(_.equalsIgnoreCase("BigDataCatalogServer"))
      if (serviceTypePivot > 0 && serviceTypePivot < parts.length - 1) {
        val shareName = parts(serviceTypePivot - 1)
        val datasetName = parts(serviceTypePivot + 1)
        Some((shareName, datasetName))
      }
      else None
    }
  }

  /**
   * Returns None for a null or non-http(s) scheme, a path without the catalog-server pattern, or a
   * URL the portal gives no private URL for.
   */
  override def tryGet(uri: URI, options: LayerInputOptions, webgis: WebGISContext): Option[GPLayerInputHandler] = {
    val log = LocalizableLogger.forClass[ManifestDataStoreLayerInputHandler]
    uri match {
      case uri if uri.getScheme != null && uri.getScheme.matches("https?") =>
        uri match {
          case BigDataCatalogServer((shareName, datasetName)) =>
            log.debug(s"Detected catalog server path (share=$shareName,dataset=$datasetName)")
            webgis.portal getPrivateUrl uri.toString match {
              case Some(url) =>
                val server = webgis.self
                // The data store ID found for the private URL becomes the locator that
                // readInternal later loads the store and manifest from.
                val id = server.services getDataStoreID url
                log.debug(s"Found data store ID: $id")
                val locator = DataItemLocator.id(id)
                Some(new ManifestDataStoreLayerInputHandler(server, locator, shareName, datasetName, options))
              case None =>
                log.debug("Portal does not recognize URL as hosted")
                None
            }
          case _ => None
        }
      case _ => None
    }
  }

}
