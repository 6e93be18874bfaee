/*
 * Reads dataset ids from a parsed service definition and splits REST service and layer URLs with
 * two regexes. The type helpers try the service form before the layer form and read the same
 * service-type group from each.
 */
package com.esri.arcgis.gae.ags

import org.json4s.JsonAST.{JArray, JInt}
import org.json4s.JValue

object RestServiceUtil {

  /**
   * For example, ".../rest/services/Folder/Roads/FeatureServer/0" gives ".../rest/services",
   * "/Folder", "Roads", "FeatureServer" and "0".
   */
  val LayerUrlPattern = """(.*/services)(/.*)?/([^/]+)/+(MapServer|FeatureServer|BigDataCatalogServer)/+(.+)""".r  // second last token is serviceType and last token is datasetType
  val ServiceUrlPattern = """(.*/services)(/.*)?/([^/]+)/+(MapServer|FeatureServer|BigDataCatalogServer)/*""".r    // last token is serviceType

  def getIdsByType(serviceDefinition: JValue, datasetType: String): Seq[Int] = {
    // When only one object matches, json4s gives a bare JInt instead of an array; ids that are
    // missing or not integers give Nil or are dropped.
    serviceDefinition \ datasetType \ "id" match {
      case JArray(items) => items.collect { case JInt(id) => id.intValue() }
      case JInt(id) => Seq(id.intValue())
      case _ => Nil
    }
  }

  def getLayerAndTableIds(serviceDefinition: JValue): Seq[Int] = {
    getIdsByType(serviceDefinition, "layers") ++ getIdsByType(serviceDefinition, "tables")
  }

  def mkServiceDatasetUrl(serviceUrl: String, datasetId: String): String = s"$serviceUrl/$datasetId"

  def getServiceType(serviceUrl: String): Option[ServiceType] = {
    serviceUrl match {
      case ServiceUrlPattern(_, _, _, serviceType) => Some(ServiceType(serviceType))
      case LayerUrlPattern(_, _, _, serviceType, _) => Some(ServiceType(serviceType))
      case _ => None
    }
  }

  def isGASupportedService(serviceUrl: String): Boolean = {
    serviceUrl match {
      case ServiceUrlPattern(_, _, _, serviceType) if ServiceType.supportedTypes.contains(ServiceType(serviceType)) => true
      case LayerUrlPattern(_, _, _, serviceType, _) if ServiceType.supportedTypes.contains(ServiceType(serviceType)) => true
      case _ => false
    }
  }
}
