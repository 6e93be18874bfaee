// Stand-in for the host's file and folder GP values (com.esri.arcgis.datasourcesfile).
package com.esri.arcgis.datasourcesfile

import com.esri.arcgis.geodatabase.{GPPathValue, IGPDataType}

/** A file named by its path. */
class DEFile extends GPPathValue

/** The file data type. */
class DEFileType extends IGPDataType

/** A folder named by its path. */
class DEFolder extends GPPathValue {
  /** The folder's path, or null while unset. */
  def getCatalogPath(): String = path
}
