// Stand-in for the analytics engine's relational data store settings (com.esri.arcgis.gae.io.datastore).
package com.esri.arcgis.gae.io.datastore

/** How to open a JDBC connection to a relational data store. */
case class DataStoreConnInfo(driver: String, url: String, user: String, password: String) {
  override def toString: String = s"DataStoreConnInfo($driver,$url,$user,***)"
}

/**
 * The names of a table's special columns: object id, geometry, and start and end time (each may be
 * null when the table has none).
 */
case class SpecialColumnInfo(oidCol: String, geometryCol: String, startTime: String, endTime: String)

/** The edit tracking fields of a layer (each may be null when not tracked). */
case class EditTrackingInfo(creationDateField: String, creatorField: String, editDateField: String, editorField: String)

/** What a writer needs to know about the layer it writes to, beyond the features. */
case class DataStoreWriterInfo(user: String,
                               specialColumnInfo: Option[SpecialColumnInfo],
                               editTrackingInfo: Option[EditTrackingInfo])
