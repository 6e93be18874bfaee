/*
 * Wraps a server REST client for ArcGIS Server service administration. Each call builds an admin
 * or service URL, posts a form to it through the client and returns the JSON reply, or a value
 * picked from it. getDatasourceInfo builds on getDefinition: it fetches the service definition,
 * then picks out the requested layer's entry, its datasource name and its table name.
 */
package com.esri.arcgis.gae.ags

import com.esri.arcgis.gae.io.fsvc.ServiceLayerURL
import org.json4s._

class RestServicesClient(serverClient: BaseTrustedServerRestClient) extends ServicesClient {

  def getDatasourceInfo(serviceLayerUrl: String): DatasourceInfo = {

    // Only FeatureServer and MapServer layer URLs are accepted; any other URL, including one the
    // extractor cannot parse, gets an IllegalArgumentException.
    serviceLayerUrl match {
      case ServiceLayerURL(_, _, serviceName, index)
        if "FeatureServer".equals(serviceName) || "MapServer".equals(serviceName) =>

        val serviceDefinition = getDefinition(ServerUtil.getServiceBaseURL(serviceLayerUrl))
        // json4s find searches the whole definition tree, so the first object at any depth whose
        // id equals the layer index is taken; for example, index 2 picks the object with "id": 2.
        val optLayerDefinition = serviceDefinition.find({
          case obj: JObject => obj \ "id" == JInt(index.toInt)
          case _ => false
        })
        optLayerDefinition.map({ layerDefinition =>
          // A missing or non-string datasource name or table name becomes null rather than
          // failing.
          val databaseDataItemPath =
            serviceDefinition \ "adminServiceInfo" \ "database" \ "datasource" \ "name" match {
              case JString(str) =>
                str
              case _ =>
                null
            }
          val tableName = layerDefinition \ "adminLayerInfo" \ "tableName" match {
            case JString(str) =>
              str
            case _ =>
              null
          }
          DatasourceInfo(serviceDefinition, databaseDataItemPath, tableName)
        }).getOrElse({
          // No object with that id means the service has no such layer, and this is reported as an
          // internal error.
          throw Messages.AGS_INTERNAL_ERROR("Failed to find layer definition in service definition").asException()
        })
      case _ =>
        throw new IllegalArgumentException("Not a valid service layer URL")
    }
  }

  def getDataStoreID(catalogServiceUrl: String): String = {
    // Posts an empty form to the catalog URL exactly as given; a reply without a string
    // dataStoreID raises IllegalArgumentException.
    val definition = serverClient.post(catalogServiceUrl, Map.empty)
    definition \ "dataStoreID" match {
      case JString(id) =>
        id
      case _ =>
        throw new IllegalArgumentException
    }
  }

  def getDefinition(featureServiceOrServiceLayerUrl: String): JValue = {
    // The admin URL is derived from either a service URL or a layer URL, and the empty post
    // returns the full definition JSON.
    val restAdminUrl = ServerUtil.getRestAdminURL(featureServiceOrServiceLayerUrl)
    serverClient.post(restAdminUrl, Map.empty)
  }

  def addToDefinition(featureServiceUrl: String, layersDefinition: String): JValue = {
    // The definition string is sent unchanged as the addToDefinition form field on the service's
    // admin endpoint; updateDefinition below works the same way.
    val updateDefinitionURL = s"${
      ServerUtil.getRestAdminURL(featureServiceUrl)
    }/addToDefinition"
    serverClient.post(updateDefinitionURL, Map("addToDefinition" -> layersDefinition))
  }

  def updateDefinition(featureServiceUrl: String, updatedDefinition: String): JValue = {
    val updateDefinitionURL = s"${
      ServerUtil.getRestAdminURL(featureServiceUrl)
    }/updateDefinition"
    serverClient.post(updateDefinitionURL, Map("updateDefinition" -> updatedDefinition))
  }

  def editService(folder: String, serviceDefinition: String): JValue = {
    // The folder goes straight into the path under the client's admin URL, with the service JSON
    // in the service field; createService uses the same shape.
    val createServiceUrl = s"${serverClient.adminUrl}/services/$folder/editService"
    serverClient.post(createServiceUrl, Map("service" -> serviceDefinition))
  }

  override def createService(folder: String, serviceDefinition: String): JValue = {
    val createServiceUrl = s"${serverClient.adminUrl}/services/$folder/createService"
    serverClient.post(createServiceUrl, Map("service" -> serviceDefinition))
  }

  override def generateRenderer(featureServiceUrl: String, classificationDef: String): JValue = {
    // Unlike the definition calls, this posts to the service URL itself rather than to its admin
    // URL.
    serverClient.post(s"$featureServiceUrl/generateRenderer",
      Map("classificationDef" -> classificationDef))
  }
}
