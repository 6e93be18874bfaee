package com.esri.arcgis.gae.ags.datastore.managed

import com.esri.arcgis.gae.ags.datastore.managed.ManagedDataStore.Type
import com.esri.arcgis.gae.ags.datastore.{DataStoreItemInvalidManagedDataStore, DataStoreItemNotFound, DataStoreItemTypeNotAvailable}
import com.esri.arcgis.gae.ags.{Cryptographer, DataItem, DataItemLocator, DataItemType, TrustedServerClient}
import com.esri.arcgis.gae.gp.result.LayerDefinitionBuilder
import com.esri.arcgis.gae.io.datastore.DataStoreWriterInfo
import com.esri.arcgis.gae.io.util.SchemaRules
import com.esri.arcgis.gae.rdd.FeatureRDD
import org.json4s.JsonAST.JString
import org.json4s.jvalue2monadic

import scala.util.{Failure, Try}

/** Managed datastores are server objects that we use to help us write features. */
abstract class ManagedDataStore {

  def exists(datasetName: String): Boolean

  def delete(datasetName: String): Try[String]

  def createWriter(datasetName: String, features: FeatureRDD, append: Boolean = false,
                   dataStoreWriterInfo: Option[DataStoreWriterInfo] = None): Try[ManagedDataStoreWriter]

  def schemaRules: SchemaRules

  def dataStoreType: Type

  def dataSourceTypeString: String = dataStoreType.typeString

  def layerDefinitionBuilder: Option[LayerDefinitionBuilder]

  def canCreateFeatureServiceLayer: Boolean = layerDefinitionBuilder.nonEmpty
}
object ManagedDataStore {
  sealed trait Type {
    def dataStoreName: String = factory.fullName
    def typeString: String = factory.typeString
    def factory: ManagedDataStoreFactory[_ <: ManagedDataStore]
    private[managed] def dataItemType: DataItemType
    private[managed] def dsFeature: Option[String]
  }
  object Type {
    case object Relational extends Type {
      val factory = RelationalDataStore
      private[managed] val dataItemType = DataItemType.EnterpriseGDB
      private[managed] def dsFeature = None
    }
    case object Spatiotemporal extends Type {
      val factory = SpatiotemporalDataStore
      private[managed] val dataItemType = DataItemType.NoSQL
      private[managed] val dsFeature = Some("spatioTemporal")
    }
    case object Void extends Type {
      val factory = VoidDataStore
      private[managed] val dataItemType = DataItemType.Ignore
      private[managed] val dsFeature = None
    }
  }

  /** Gets a ManagedDataStore pointing to a hosted feature layer.
    * @param dataItemPath e.g. /some/path/to/item
    * @param hostingServerClient client to the server hosting the feature service
    */
  def apply(dataItemPath: String, hostingServerClient: TrustedServerClient): Try[ManagedDataStore] = {
    // A missing item yields DataStoreItemNotFound; a found item may still fail in the item-based
    // apply below.
    hostingServerClient.dataspace.getItem(DataItemLocator.path(dataItemPath)).map { item =>
      apply(item, hostingServerClient)
    }.getOrElse {
      Failure(new DataStoreItemNotFound(DataItemLocator.path(dataItemPath)))
    }
  }

  /** Gets a ManagedDataStore pointing to a hosted feature layer item.
    * @param dataItem feature layer data item
    * @param hostingServerClient client to the server hosting the feature layer
    */
  def apply(dataItem: DataItem, hostingServerClient: TrustedServerClient): Try[ManagedDataStore] = Try {
    // Every throw in this match, including from the factories, surfaces as a Failure from this
    // method.
    dataItem.`type` match {
      case DataItemType.EnterpriseGDB =>
        Type.Relational.factory(dataItem, hostingServerClient.cryptographer)
      // Spatiotemporal.dsFeature is always Some, so get returns "spatioTemporal". NoSQL items
      // lacking that feature fall through to the invalid case.
      case DataItemType.NoSQL if hasFeature(dataItem, Type.Spatiotemporal.dsFeature.get) =>
        Type.Spatiotemporal.factory(dataItem, hostingServerClient.cryptographer)
      // Void is never produced from an item; any other type is rejected.
      case _ =>
        throw new DataStoreItemInvalidManagedDataStore(DataItemLocator.path(dataItem.path))
    }
  }

  /** Gets a ManagedDataStore associated with the hosting server.
    * @param dataStoreType managed datastore type
    * @param hostingServerClient client to the server hosting the feature service
    */
  def apply(dataStoreType: Type, hostingServerClient: TrustedServerClient): Try[ManagedDataStore] = Try {
    // Void skips the datastore item lookup entirely, so the factory gets null for both arguments.
    if (dataStoreType == Type.Void) {
      VoidDataStore(null, null)
    } else {
      // Try to find a usable datastore item; it may require filtering
      val items = hostingServerClient.dataspace.findItems(Some(Seq(dataStoreType.dataItemType)), managed = Some(true)).filter { di =>
        // Types without a dsFeature accept every managed item of their DataItemType.
        dataStoreType.dsFeature match {
          case Some(targetFeature) =>
            hasFeature(di, targetFeature)
          case None =>
            true
        }
      }
      // Get the first usable datastore
      items.headOption match {
        case None =>
          throw new DataStoreItemTypeNotAvailable(dataStoreType)
        case Some(dsItem) =>
          dataStoreType.factory(dsItem, hostingServerClient.cryptographer)
      }
    }
  }

  private def hasFeature(dataItem: DataItem, targetFeature: String): Boolean = {
    // Missing info, or a dsFeature that is absent or not a string, counts as no match. The
    // comparison ignores case, so "SPATIOTEMPORAL" matches "spatioTemporal".
    dataItem.info.exists { x =>
      (x \ "dsFeature") match {
        case JString(dsFeature) =>
          dsFeature.equalsIgnoreCase(targetFeature)
        case _ =>
          false
      }
    }
  }
}

/** A factory for managed data stores. */
trait ManagedDataStoreFactory[T <: ManagedDataStore] {

  def typeString: String

  def fullName: String

  /** Gets a ManagedDataStore pointing to a hosted feature layer.
    * @param dataItem feature layer data item
    * @param cryptographer cryptographer handed to the data store
    */
  def apply(dataItem: DataItem, cryptographer: Cryptographer): T
}
