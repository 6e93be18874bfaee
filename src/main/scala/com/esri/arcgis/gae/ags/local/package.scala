/*
 * Converts between the server's dataspace item and item-type objects and the local DataItem and
 * DataItemType, offered both as implicit conversions and as explicit extension methods. Item types
 * map by their name string in each direction, and item conversion reuses the type extension.
 */
package com.esri.arcgis.gae.ags

import com.esri.arcgis.discovery.admin.dataspace.{DataItem => AGS_DataItem, DataItemType => AGS_DataItemType}
import org.json4s.DefaultFormats
import org.json4s.jackson.JsonMethods.parse

package object local {

  private implicit val formats = DefaultFormats

  implicit def agsDataItemTypeToDataItemType(dataItemType: AGS_DataItemType): DataItemType = {
    DataItemType.fromTypeString(dataItemType.getName)
  }

  implicit def dataItemTypeToAgsDataItemType(dataItemType: DataItemType): AGS_DataItemType = {
    AGS_DataItemType.fromName(dataItemType.typeString)
  }

  implicit class agsDataItemTypeOps(dataItemType: AGS_DataItemType) {
    def toDataItemType: DataItemType = {
      DataItemType.fromTypeString(dataItemType.getName)
    }
  }

  implicit class dataItemTypeOps(dataItemType: DataItemType) {
    def toAGSDataItemType: AGS_DataItemType = {
      AGS_DataItemType.fromName(dataItemType.typeString)
    }
  }

  implicit class agsDataItemOps(dataItem: AGS_DataItem) {
    def toDataItem: DataItem = {
      // Client path and info may be null, so Option turns null into None, and a present info is
      // parsed from its string form into a json4s value.
      DataItem(dataItem.getId, dataItem.getPath, dataItem.getType.toDataItemType, Option(dataItem.getClientPath),
        info = Option(dataItem.getInfo).map { ji =>
          parse(ji.toString)
        }
      )
    }
  }

}
