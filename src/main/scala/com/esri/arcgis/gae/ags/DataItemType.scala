/*
 * Maps data item type strings to a closed set of case objects and back, and plugs that mapping
 * into json4s. fromTypeString compares the input exactly, case included, against each object's
 * typeString and falls back to Unknown, which keeps the raw string. The serializer reads JSON
 * strings through it and writes typeString back, so unrecognised values survive a round trip.
 */
package com.esri.arcgis.gae.ags

import org.json4s.CustomSerializer
import org.json4s.JsonAST.JString

/**
 * Enumerates data item types, each identified by its type string.
 */
sealed abstract class DataItemType(val typeString: String)

object DataItemType {
  case object DataDir extends DataItemType(typeString = "datadir")
  case object Folder extends DataItemType(typeString = "folder")
  case object FileGDB extends DataItemType(typeString = "fgdb")
  case object EnterpriseGDB extends DataItemType(typeString = "egdb")
  case object Dataset extends DataItemType(typeString = "dataset")
  case object NoSQL extends DataItemType(typeString = "nosql")
  case object BigDataFolder extends DataItemType(typeString = "bigDataFileShare")
  case object CloudStore extends DataItemType(typeString = "cloudStore")
  case object RasterStore extends DataItemType(typeString = "rasterStore")
  case object Ignore extends DataItemType(typeString = "ignore")
  /**
   * Unknown carries the original string, so writing it out reproduces the input unchanged.
   */
  case class Unknown(override val typeString: String) extends DataItemType(typeString)

  // Unrecognised type strings are kept as Unknown
  def fromTypeString(typeString: String) = typeString match {
    case DataDir.typeString => DataDir
    case Folder.typeString => Folder
    case FileGDB.typeString => FileGDB
    case EnterpriseGDB.typeString => EnterpriseGDB
    case Dataset.typeString => Dataset
    case NoSQL.typeString => NoSQL
    case BigDataFolder.typeString => BigDataFolder
    case CloudStore.typeString => CloudStore
    case RasterStore.typeString => RasterStore
    case Ignore.typeString => Ignore
    case _ => Unknown(typeString)
  }

  object JsonSerializer extends CustomSerializer[DataItemType](format => (
    {
      // Only JSON strings are matched: "fgdb" becomes FileGDB, while "FGDB" becomes
      // Unknown("FGDB").
      case JString(s) => DataItemType.fromTypeString(s)
    },
    {
      case x: DataItemType => JString(x.typeString)
    }
  ))
}
