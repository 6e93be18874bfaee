package com.esri.arcgis.gae.ags.layer.df

import com.esri.arcgis.gae.ags._
import com.esri.arcgis.st.spark.df.DataFrameUtil
import org.apache.spark.sql.sources.{BaseRelation, CreatableRelationProvider, DataSourceRegister, RelationProvider}
import org.apache.spark.sql.{DataFrame, SQLContext, SaveMode}

object WebGISProvider {
  val PortalItemKey = "item"

  val DatasetIdKey = "datasetId"

  val LayerUrlKey = "url"

  private var _webgis: Option[WebGISContext] = None

  /**
   * Throws IllegalStateException until setDefaultContext has been called. Both createRelation
   * overloads read it on every call.
   */
  def webgis: WebGISContext = _webgis.getOrElse(throw new IllegalStateException("WebGIS context has not been initialized"))

  def setDefaultContext(webgis: WebGISContext): Unit = {
    // Option(null) yields None, so passing null resets the context to uninitialized.
    _webgis = Option(webgis)
  }

  private sealed trait LayerLocator
  private case class LayerURL(url: String) extends LayerLocator
  private case class PortalItem(itemId: String, datasetId: Option[String]) extends LayerLocator

  private object LayerLocator {
    /**
     * Precedence is 'url', then 'item' (with optional 'datasetId'), then 'path'. A 'datasetId'
     * given alongside 'url' or 'path' is ignored.
     */
    def apply(parameters: Map[String, String]): LayerLocator = parameters.get(LayerUrlKey) match {
      case Some(layerUrl) =>
        LayerURL(layerUrl)

      case None =>
        parameters.get(PortalItemKey) match {
          case Some(itemId) =>
            PortalItem(itemId, parameters.get(DatasetIdKey))

          case None =>
            parameters.get("path") match {
              case Some(path) =>
                fromPath(path)

              case None =>
                throw new Exception("Missing layer URL or portal item ID")
            }
        }
    }

    private val portalItemRegex = "[0-9a-fA-F]{32}".r

    /**
     * Determines table source from 'path' parameter.
     * This is useful when loading from console e.g.
     * spark.read.format("webgis").load("<url-or-item>")
     */
    def fromPath(path: String): LayerLocator = {
      // The path is tried as a service URL before the item-id pattern, so a string passing both
      // checks becomes a LayerURL.
      if (RestServiceUtil.isGASupportedService(path)) {
        LayerURL(path)
      }
      else path match {
        // A Regex used as a pattern must match the whole string, so only a bare 32-character hex
        // id counts as an item. Anything longer or shorter falls through to the error.
        case portalItemRegex() =>
          PortalItem(path, None)

        case _ =>
          throw new Exception("Could not determine layer URL from 'path' parameter")
      }
    }
  }
}

/**
 * Datasource for loading spatiotemporal data from a WebGIS.
 *
 * Usage:
 *   val df = sqlContext.read
 *     .format("webgis")
 *     .option("url", <url>)        // url
 *     .load()
 *
 *   or
 *
 *     .options(Map("url" -> <url>))
 *     .load()
 *
 *   or
 *
 *   val df = spark.read
 *     .format("webgis")
 *     .load(<url-or-item>)
 */
class WebGISProvider extends RelationProvider with CreatableRelationProvider with DataSourceRegister {
  import WebGISProvider._

  override def shortName(): String = "webgis"

  /**
   * Creates a new relation for data store based on input parameters
   * @param sqlContext SQL context
   * @param parameters Input parameters. A path, url or portal item is required
   * @return BaseRelation
   */
  override def createRelation(sqlContext: SQLContext, parameters: Map[String, String]): BaseRelation = {
    val datasetUrl = resolveDatasetUrl(WebGISProvider.webgis, parameters)
    new WebGISRelation(sqlContext, WebGISProvider.webgis, datasetUrl)
  }

  /**
   * Creates a new layer from the data and a relation for it.
   * Only SaveMode.ErrorIfExists is supported; other modes throw UnsupportedOperationException.
   * @param sqlContext SQL context
   * @param mode       Save mode
   * @param parameters Input parameters. The 'path' parameter is required and gives the layer name.
   * @param data        Spatiotemporal data.
   * @return BaseRelation
   */
  override def createRelation(sqlContext: SQLContext, mode: SaveMode, parameters: Map[String, String], data: DataFrame): BaseRelation = {
    implicit val webgis = WebGISProvider.webgis
    val features = DataFrameUtil.featureRDDBuilder(data).build()
    mode match {
      case SaveMode.ErrorIfExists =>
        val name = parameters.getOrElse("path", throw new IllegalArgumentException("Missing required parameter 'path'"))
        val newUrl = features.saveAsLayer(name).getOrElse(throw new Exception("Unexpected error: no feature service layer"))
        new WebGISRelation(sqlContext, webgis, newUrl)

      case _ => throw new UnsupportedOperationException(s"Save mode '$mode' is not supported")
    }
  }

  private def resolveDatasetUrl(webgis: WebGISContext, parameters: Map[String, String]): String = LayerLocator(parameters) match {
    case LayerURL(url) =>
      url

    case PortalItem(itemId, datasetId) =>
      resolveDatasetUrl(webgis, itemId, datasetId)
  }

  private def resolveDatasetUrl(webgis: WebGISContext, portalItem: String, datasetNameOrId: Option[String] = None): String = {
    val serviceUrl = resolveServiceUrl(webgis, portalItem)
    RestServiceUtil.getServiceType(serviceUrl) match {
      case Some(ServiceType.FeatureServer) | Some(ServiceType.MapServer) =>
        datasetNameOrId match {
          case Some(id) =>
            // An explicit id is appended as given, without checking it against the service
            // definition.
            RestServiceUtil.mkServiceDatasetUrl(serviceUrl, id)

          case None =>
            val serviceDefinition = webgis.hostingServer.services.getDefinition(serviceUrl)
            // With no id given, the service must hold exactly one layer or table. Zero or several
            // are errors, so multi-dataset services need 'datasetId'.
            RestServiceUtil.getLayerAndTableIds(serviceDefinition) match {
              case ids if ids == Nil =>
                throw new Exception("Feature service does not contain any datasets")

              case Seq(datasetId) =>
                RestServiceUtil.mkServiceDatasetUrl(serviceUrl, datasetId.toString)

              case _ =>
                throw new Exception("Feature service contains more than one dataset, please specify the id")
            }
        }

      case Some(ServiceType.BigDataCatalogServer) =>
        datasetNameOrId match {
          case Some(name) =>
            RestServiceUtil.mkServiceDatasetUrl(serviceUrl, name)

          // Unlike feature and map services, there is no single-dataset default here.
          case None =>
            throw new Exception("Dataset name is required when loading from service type 'BigDataCatalogServer'.")
        }

      case Some(unsupported) =>
        throw new Exception(s"Portal item references unsupported service type '${unsupported.typeName}'.")

      case None =>
        throw new Exception(s"Portal item references an unsupported URL: $serviceUrl")
    }
  }

  private def resolveServiceUrl(webgis: WebGISContext, portalItem: String): String = {
    val itemDefinition = webgis.portal.getItemDefinition(portalItem)
    // The item's 'url' entry is used through toString, whatever its type.
    itemDefinition.get("url").map(_.toString).getOrElse {
      throw new Exception(s"Could not determine private url for portal item '$portalItem'")
    }
  }
}
