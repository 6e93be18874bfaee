/*
 * Derives admin and base URLs from ArcGIS REST feature or map service URLs, and reads per-layer
 * details out of a service definition JSON. The URL methods run the input against the two regexes
 * below, choosing a case by whether the service or layer pattern fits and whether a folder was
 * captured; input that fits neither throws IllegalArgumentException. The layer methods find a
 * layer's JSON object by its numeric id, then read its capabilities, special column names or
 * edit-tracking field names, turning absent string fields into null.
 */
package com.esri.arcgis.gae.ags

import com.esri.arcgis.discovery.logging.LoggerFactory
import com.esri.arcgis.discovery.util.PathFinder
import com.esri.arcgis.gae.io.datastore.EditTrackingInfo
import com.esri.arcgis.gae.io.datastore.SpecialColumnInfo
import com.esri.arcgis.gae.io.fsvc.FeatureServiceLayerDefinition
import com.esri.arcgis.gae.io.fsvc.ServiceLayerURL
import org.json4s._

object ServerUtil {

  /**
   * Lazy, so the logger and the log, etc and stats directories it needs are set up only on first
   * use.
   */
  lazy val serviceLogger = LoggerFactory.getLogger("GeoAnalytics.GPServer", PathFinder.getDefaultLogHomeDir, PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir)

  /**
   * The URL pattern of a feature or map service layer.
   *
   * group 1: protocol, host and optional port
   * group 2: optional folder
   * group 3: service name
   * group 4: service type
   * group 5: layerId
   */
  val serviceLayerUrlPattern = """(https?://.*)/rest/services(/.*)?/([^/]+)/+(MapServer|FeatureServer)/+(\d+)/*(?:/+query.*)?""".r

  /**
   * The URL pattern of a feature or map service.
   *
   * group 1: protocol, host and optional port
   * group 2: optional folder
   * group 3: service name
   * group 4: service type
   */
  val serviceUrlPattern = """(https?://.*)/rest/services(/.*)?/([^/]+)/+(MapServer|FeatureServer)/*(?:/+query.*)?""".r

  /**
   * Needed by extract in getServiceItemId.
   */
  implicit private val formats = DefaultFormats

  /**
   * Given a service URL, returns a service admin URL.
   * @param serviceURL Map or feature service URL
   */
  def getRestAdminURL(serviceURL: String) = {
    // The two patterns never both fit one URL, because the service pattern allows only slashes or
    // a query suffix after the service type, so a trailing layer id sends the URL to the layer
    // cases; any query suffix is dropped from the result.
    serviceURL match {
      // Regex extractors must match the whole string, and an absent optional folder group binds
      // null, which this case matches literally.
      case serviceUrlPattern(arcgisUrl, null, name, serviceType) =>
        // Standalone service
        s"""$arcgisUrl/rest/admin/services/$name/$serviceType"""

      case serviceUrlPattern(arcgisUrl, folder, name, serviceType) =>
        // Service in a folder
        s"""$arcgisUrl/rest/admin/services$folder/$name/$serviceType"""

      case serviceLayerUrlPattern(arcgisUrl, null, name, serviceType, layer) =>
        // Standalone service
        s"""$arcgisUrl/rest/admin/services/$name/$serviceType/$layer"""

      case serviceLayerUrlPattern(arcgisUrl, folder, name, serviceType, layer) =>
        // Service in a folder
        s"""$arcgisUrl/rest/admin/services$folder/$name/$serviceType/$layer"""

      case _ => throw new IllegalArgumentException(serviceURL)
    }
  }

  def getServiceBaseURL(serviceLayerURL: String) = {
    serviceLayerURL match {
      case serviceLayerUrlPattern(arcgisUrl, null, name, serviceType, layerId) =>
        // Standalone service
        s"""$arcgisUrl/rest/services/$name/$serviceType"""

      case serviceLayerUrlPattern(arcgisUrl, folder, name, serviceType, layerId) =>
        // Service in a folder
        s"""$arcgisUrl/rest/services$folder/$name/$serviceType"""

      case _ => throw new IllegalArgumentException(serviceLayerURL)
    }
  }

  def getAdminURL(featureServiceURL: String) = {
    featureServiceURL match {
      case serviceUrlPattern(arcgisUrl, null, name, serviceType) =>
        // Standalone service
        s"""$arcgisUrl/admin/services/$name.$serviceType"""

      case serviceUrlPattern(arcgisUrl, folder, name, serviceType) =>
        // Service in a folder
        s"""$arcgisUrl/admin/services$folder/$name.$serviceType"""

      case _ => throw new IllegalArgumentException(featureServiceURL)
    }
  }

  /**
   * Keeps only the part before /rest/services, so folder, name, type and layer are all ignored.
   */
  def getAdminBaseURL(featureServiceURL: String) = {
    featureServiceURL match {
      case serviceUrlPattern(arcgisUrl, folder, name, serviceType) => s"""$arcgisUrl/admin"""
      case serviceLayerUrlPattern(arcgisUrl, folder, name, serviceType, layerId) => s"""$arcgisUrl/admin"""
      case _ => throw new IllegalArgumentException(featureServiceURL)
    }
  }

  /**
   * Returns null when the definition has no serviceItemId key; a non-string value comes back as
   * its toString.
   */
  def getServiceItemId(serviceDefinition: JValue) = {
    val serviceItemId = serviceDefinition.extract[Map[String, Any]].get("serviceItemId")
    serviceItemId.map(_.toString).orNull
  }

  /**
   * Grants edit rights in order: admin privileges, then the user matching the owner, then the
   * layer's capabilities. With no owner, ownerName is None, which never equals a String user, so
   * only the other two tests can grant.
   */
  def canEditLayer(serviceLayerUrl: String, serviceDefinition: JValue, user: String, owner: Option[String], hasAdminPrivileges: Boolean = false): Boolean = {
    val ownerName = owner match {
      case Some(name) => name
      case _ => None
    }
    if (hasAdminPrivileges) {
      true
    } else if (user == ownerName) {
      true
    } else {
      serviceLayerUrl match {
        case ServiceLayerURL(server, serviceName, serviceType, layerId) if serviceType == "FeatureServer" || serviceType == "MapServer" =>
          // Searches the whole definition tree for the first JSON object whose "id" is an integer
          // equal to the layer id; if none is found the user cannot edit.
          val optLayerDefinition = serviceDefinition.find {
            case jv: JObject if (jv \ "id") == JInt(layerId.toInt) => true
            case _ => false
          }
          optLayerDefinition match {
            case Some(layerDefinition) =>
              val capabilities: String = layerDefinition \ "capabilities" match {
                case JString(string) => string
                case _ => null
              }
              // All three keywords must appear, case-insensitively, in the comma-separated list:
              // "Create,Delete,Query,Update,Editing" passes, while "Query,Update" has two
              // mismatches and fails.
              val capabilitiesKeywords = Seq[String]("Create", "Editing", "Query")
              val capabilitiesSeq = capabilities.split(",")
              var numMismatched = 0
              capabilitiesKeywords.foreach { capability =>
                if (!capabilitiesSeq.exists(_.equalsIgnoreCase(capability))) numMismatched += 1
              }
              numMismatched == 0
            case None => false
          }
        // Reached when the URL does not parse or its service type is neither FeatureServer nor
        // MapServer.
        case _ =>
          throw new IllegalArgumentException("Not a valid service layer URL")
      }
    }
  }

  /**
   * Returns Some whenever the layer is found; the geometry field comes from adminLayerInfo and the
   * other three names from the parsed layer definition, each null if absent. A missing layer
   * throws an internal AGS error, not None.
   */
  def getSpecialColumnInfo(serviceLayerUrl: String, serviceDefinition: JValue): Option[SpecialColumnInfo] = {
    serviceLayerUrl match {
      case ServiceLayerURL(server, serviceName, serviceType, layerId) if serviceType == "FeatureServer" || serviceType == "MapServer" =>
        val optLayerDefinition = serviceDefinition.find {
          case jv: JObject if (jv \ "id") == JInt(layerId.toInt) => true
          case _ => false
        }
        optLayerDefinition match {
          case Some(layerDefinition) =>
            val fsLayerDefinition = FeatureServiceLayerDefinition(layerDefinition)
            val geometryFieldName: String = layerDefinition \ "adminLayerInfo" \ "geometryField" \ "name" match {
              case JString(x) => x
              case _ => null
            }
            val oidFieldName = fsLayerDefinition.oidFldName orNull
            val startTimeFieldName = fsLayerDefinition.startTimeFieldName orNull
            val endTimeFieldName = fsLayerDefinition.endTimeFieldName.orNull
            Some(new SpecialColumnInfo(oidFieldName, geometryFieldName, startTimeFieldName, endTimeFieldName))
          case None =>
            throw Messages.AGS_INTERNAL_ERROR(s"Unable to query feature service definition for layer $serviceLayerUrl").asException
        }
      case _ => throw new IllegalArgumentException("Not a valid service layer URL")
    }
  }

  /**
   * Returns None when the layer has no editFieldsInfo object; otherwise each of the four field
   * names is null when absent or not a string. A missing layer throws an internal AGS error.
   */
  def getEditTrackingInfo(serviceLayerUrl: String, serviceDefinition: JValue): Option[EditTrackingInfo] = {
    serviceLayerUrl match {
      case ServiceLayerURL(server, serviceName, serviceType, layerId) if serviceType == "FeatureServer" || serviceType == "MapServer" =>
        val optLayerDefinition = serviceDefinition.find {
          case jv: JObject if (jv \ "id") == JInt(layerId.toInt) => true
          case _ => false
        }
        optLayerDefinition match {
          case Some(layerDefinition) =>
            val fsLayerDefinition = FeatureServiceLayerDefinition(layerDefinition)
            layerDefinition \ "editFieldsInfo" match {
              case jObject: JObject =>
                val creationDateFieldName: String = jObject \ "creationDateField" match {
                  case JString(x) => x
                  case _ => null
                }
                val creatorFieldName: String = jObject \ "creatorField" match {
                  case JString(x) => x
                  case _ => null
                }
                val editDateFieldName: String = jObject \ "editDateField" match {
                  case JString(x) => x
                  case _ => null
                }
                val editorFieldName: String = jObject \ "editorField" match {
                  case JString(x) => x
                  case _ => null
                }
                Some(new EditTrackingInfo(creationDateFieldName, creatorFieldName, editDateFieldName, editorFieldName))
              case _ => None
            }
          case None =>
            throw Messages.AGS_INTERNAL_ERROR(s"Unable to query feature service definition for layer $serviceLayerUrl").asException
        }
      case _ => throw new IllegalArgumentException("Not a valid service layer URL")
    }
  }

}
