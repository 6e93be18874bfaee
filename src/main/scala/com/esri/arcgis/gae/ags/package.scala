/*
 * Adds implicit extension methods that move feature data between a GAContext, portal layers and
 * managed data stores. Reading picks a GPLayerInputHandler by the layer URI. Writing either goes
 * straight to a spatiotemporal or relational managed store through a writer, or through a
 * GPResultManager that creates or reuses a portal feature service and adds a result layer, all
 * inside a GenericCleanupManager that monitors user messages. Appending resolves the layer's
 * private URL, data source info and owner, checks edit rights, then writes into the existing
 * table. Every write first converts the FeatureSchemaRDD to a FeatureRDD.
 */
package com.esri.arcgis.gae

import com.esri.arcgis.gae.ags.Messages._
import com.esri.arcgis.gae.ags.datastore.managed.ManagedDataStore.Type
import com.esri.arcgis.gae.ags.datastore.managed.{ManagedDataStore, WriteResult}
import com.esri.arcgis.gae.ags.layer.input.{GPLayerInputHandler, LayerInputOptions}
import com.esri.arcgis.gae.gp.GenericCleanupManager
import com.esri.arcgis.gae.gp.result.{GPResultManager, ResultService}
import com.esri.arcgis.gae.io.datastore.DataStoreWriterInfo
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.gae.ags.RestUtil.ServerException
import com.esri.arcgis.st.spark.FeatureSchemaRDD

import java.net.URI
import scala.language.implicitConversions
import scala.util.{Failure, Success, Try}

package object ags {

  implicit class FeatureRDDInOps(gcx: GAContext) {

    def webgisLayer(uri: String, options: LayerInputOptions = LayerInputOptions())
                   (implicit webgis: WebGISContext): FeatureRDD = {
      // A malformed string fails in the URI constructor. No matching handler raises
      // UnsupportedLayerURI, and a failed read is rethrown as is rather than wrapped.
      GPLayerInputHandler(new URI(uri), webgis, options) match {
        case Some(handler) => handler.read(gcx) match {
          case Success(rdd) => rdd
          case Failure(x) => throw x
        }
        case None => throw new UnsupportedLayerURI(uri)
      }
    }
  }

  implicit class FeatureRDDOutOps(features: FeatureSchemaRDD) {

    /**
     * Failures to obtain the store or create the writer are thrown, but the outcome of writeAll
     * comes back as a Try.
     */
    def saveToBds(name: String, otherReplicas: Int = 1)(implicit webgis: WebGISContext): Try[WriteResult] = {
      saveToManagedDataStore(name, webgis, Type.Spatiotemporal)
    }

    def saveToDataStore(name: String)(implicit webgis: WebGISContext): Try[WriteResult] = {
      saveToManagedDataStore(name, webgis, Type.Relational)
    }

    /**
     * Creates a new portal result service called name, then adds the features as a layer in it;
     * the returned value is whatever cleanup.monitor yields for this block.
     */
    def saveAsLayer(name: String, description: Option[String] = None, tags: Seq[String] = Nil,
                    managedDataStoreType: Type = Type.Spatiotemporal)
                   (implicit webgis: WebGISContext): Option[String] = {
      val messages = UserMessages()
      val cleanup = new GenericCleanupManager
      cleanup.monitor(messages) {
        val resultManager = new GPResultManager(webgis, cleanup, messages, managedDataStoreType)
        resultManager.createResultServiceInPortal(name, description, tags)
        resultManager.addResultLayer(FeatureRDD.fromFeatureSchemaRDD(features), name)
      }
    }

    def saveAsLayer(name: String, portalItemId: String)(implicit webgis: WebGISContext): Option[String] = {
      val serviceProperties = webgis.portal.getItemDefinition(portalItemId)
      // Option.contains means a definition with no type at all falls to the else branch and
      // throws.
      if (serviceProperties.get("type").contains("Feature Service")) {
        // A feature service item without a url is rejected, while a missing name only falls back
        // to "n/a".
        val url = serviceProperties.getOrElse("url", throw new IllegalStateException(
          "Portal item of type 'Feature Service' does not define a url")).toString
        val portalItemName = serviceProperties.getOrElse("name", "n/a").toString
        val messages = UserMessages()
        val cleanup = new GenericCleanupManager
        cleanup.monitor(messages) {
          val resultManager = new GPResultManager(webgis, cleanup, messages, Type.Spatiotemporal)
          // Points the manager at the existing service instead of creating one in the portal.
          resultManager.setResultService(new ResultService(portalItemName, url, Some(portalItemId)))
          resultManager.addResultLayer(FeatureRDD.fromFeatureSchemaRDD(features), name)
        }
      } else {
        throw new UnsupportedOperationException("Portal item type must be equal to 'Feature Service'")
      }
    }

    def appendToLayer(inputLayerUrl: String)(implicit webgis: WebGISContext) = {
      // Get private URL of layer
      val privateUrl = webgis.portal.getPrivateUrl(inputLayerUrl).getOrElse(
        throw AGS_INTERNAL_ERROR("Failed to find / get private url of input layer url").asException()
      )

      // Get DataSourceInfo from ArcGIS Server
      val dataSourceInfo = webgis.hostingServer.services.getDatasourceInfo(privateUrl)

      // Get user / owner
      val user = webgis.portal.userName
      val serviceItemId = ServerUtil.getServiceItemId(dataSourceInfo.serviceDefinition)
      val inputLayerOwner =
        // A null or blank item id throws here, before any owner lookup or edit check.
        if (serviceItemId != null && !serviceItemId.trim.isEmpty) {
          try {
            // A missing or non-string owner yields None, as does a ServerException, so the edit
            // check still runs with an unknown owner.
            webgis.portal.getItemDefinition(serviceItemId).get("owner") match {
              case Some(owner: String) => Some(owner)
              case _ => None
            }
          } catch {
            case _: ServerException => None
          }
        } else {
          throw AGS_INTERNAL_ERROR(s"Unable to get serviceItemId for layer $inputLayerUrl ").asException()
        }

      val roleAdmin = "org_admin"
      // Admin rights hinge on an exact match with the "org_admin" role string.
      val hasAdminPrivileges = webgis.portal.userInfo.role.equals(roleAdmin)
      val canEditInputLayer = ServerUtil.canEditLayer(privateUrl, dataSourceInfo.serviceDefinition, user, inputLayerOwner, hasAdminPrivileges)

      if (!canEditInputLayer) {
        throw AGS_INTERNAL_ERROR(s"Layer $inputLayerUrl does not have editing privileges enabled.").asException()
      }

      val databaseDataItemPath = dataSourceInfo.databasePath
      val tableName = dataSourceInfo.tableName

      // A null database path or table name skips the write entirely and returns None.
      if (databaseDataItemPath == null || tableName == null) None else {
        ManagedDataStore(databaseDataItemPath, webgis.hostingServer) match {
          case Success(ds) =>
            val specialColumnInfo = ServerUtil.getSpecialColumnInfo(privateUrl, dataSourceInfo.serviceDefinition)
            val editTrackingInfo = ServerUtil.getEditTrackingInfo(privateUrl, dataSourceInfo.serviceDefinition)
            val writerInfo = new DataStoreWriterInfo(
              user,
              specialColumnInfo,
              editTrackingInfo
            )

            // append = true adds rows to the existing table; the writer info carries the user plus
            // the layer's special column and edit tracking settings.
            ds.createWriter(tableName, FeatureRDD.fromFeatureSchemaRDD(features), append = true, Some(writerInfo)) match {
              case Success(w) => w.writeAll() match {
                case Success(wr) => wr
                case Failure(ex) =>  throw ex
              }
              case Failure(e) => throw e
            }
          // Unlike writer or write failures, which are thrown, a store that cannot be resolved
          // quietly yields None.
          case Failure(_) => None
        }
      }
    }

    /**
     * Shared by saveToBds and saveToDataStore; only the store type differs, and the target table
     * is named name.
     */
    private def saveToManagedDataStore(name: String, webgis: WebGISContext, dsType: Type) = {
      ManagedDataStore(dsType, webgis.hostingServer) match {
        case Success(dataStore) => dataStore.createWriter(name, FeatureRDD.fromFeatureSchemaRDD(features)) match {
          case Success(w) => w.writeAll()
          case Failure(e) => throw e
        }
        case Failure(e) => throw e
      }
    }

  }

}
