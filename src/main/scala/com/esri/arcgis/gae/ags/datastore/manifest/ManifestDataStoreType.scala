/*
 * Maps manifest data store type strings to case objects: each known object holds its own string,
 * and fromTypeString matches exactly, keeping any other string inside Unknown.
 */
package com.esri.arcgis.gae.ags.datastore.manifest

sealed trait ManifestDataStoreType {
  def typeString: String
}

object ManifestDataStoreType {

  case object HDFS extends ManifestDataStoreType {
    val typeString = "hdfs"
  }

  case object FileShare extends ManifestDataStoreType {
    val typeString = "fileShare"
  }

  case object DataStore extends ManifestDataStoreType {
    val typeString = "dataStore"
  }

  case object Hive extends ManifestDataStoreType {
    val typeString = "hive"
  }

  case object Custom extends ManifestDataStoreType {
    val typeString = "custom"
  }

  case class Unknown(typeString: String) extends ManifestDataStoreType

  def fromTypeString(typeString: String): ManifestDataStoreType = typeString match {
    // A qualified name like HDFS.typeString is a stable identifier, so this pattern compares by
    // equality instead of binding a new variable; matching is case-sensitive, so "HDFS" yields
    // Unknown("HDFS").
    case HDFS.typeString => HDFS
    case FileShare.typeString => FileShare
    case DataStore.typeString => DataStore
    case Hive.typeString => Hive
    case Custom.typeString => Custom
    case _ => Unknown(typeString)
  }

}
