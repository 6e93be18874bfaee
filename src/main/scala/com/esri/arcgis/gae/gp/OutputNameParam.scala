package com.esri.arcgis.gae.gp

import org.json4s.DefaultFormats
import org.json4s.jackson.JsonMethods._

case class OutputNameParam(serviceProperties: OutputNameParam.ServiceProperties,
                           itemProperties: Option[OutputNameParam.ItemProperties])

/**
  *
  * @example
  * <pre>
  * {
  *   "serviceProperties": {
  *     "name": "PointToLine",
  *     "serviceUrl": "http://host/arcgis/rest/services/PointToLine/MapServer/jobs/<jobid>"
  *   },
  *   "itemProperties": {
  *     "itemId": "<321>"
  *   }
  * }
  * </pre>
  */
object OutputNameParam {

  /**
    *
    * @param json JSON object as specified in output_filename parameter schema
    * @return OutputNameParam
    */
  def fromJson(json: String): OutputNameParam = {
    // DefaultFormats makes extract fail when serviceProperties or its fields are missing, while an
    // absent itemProperties becomes None.
    implicit val defaults = DefaultFormats
    // Malformed JSON throws here instead of returning a partial value.
    parse(json).extract[OutputNameParam]
  }

  case class ServiceProperties(name: String, serviceUrl: String)

  case class ItemProperties(itemId: String)

}
