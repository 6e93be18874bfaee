// Stand-in for the host's file and folder GP values (com.esri.arcgis.datasourcesfile).
package com.esri.arcgis.datasourcesfile

import com.esri.arcgis.geodatabase.{IGPDataType, IGPValue}

/** A file named by its path; "" while unset. */
class DEFile extends IGPValue {
  private var path: String = _

  override def isEmpty(): Boolean = path == null || path.isEmpty

  override def getAsText(): String = if (path == null) "" else path

  override def setAsText(text: String): Unit = path = text
}

/** The file data type. */
class DEFileType extends IGPDataType

/** A folder named by its path; "" while unset. */
class DEFolder extends IGPValue {
  private var path: String = _

  /** The folder's path, or null while unset. */
  def getCatalogPath(): String = path

  override def isEmpty(): Boolean = path == null || path.isEmpty

  override def getAsText(): String = if (path == null) "" else path

  override def setAsText(text: String): Unit = path = text
}
