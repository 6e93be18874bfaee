// Stand-in for the analytics engine's plug-in registry (com.esri.arcgis.st.io).
package com.esri.arcgis.st.io

import com.esri.arcgis.st.api.io.FileFormatProvider
import com.esri.arcgis.st.io.fs.format.DelimitedFileFormat

/**
 * Finds the file format plug-ins by name.
 */
object ExtensionManager {

  private lazy val fileFormatProviders: Seq[FileFormatProvider] = Seq(new DelimitedFileFormat.Provider)

  /** The file format named `formatName` (ignoring case), if there is one. */
  def findFileFormatProvider(formatName: String): Option[FileFormatProvider] =
    fileFormatProviders.find(_.name.equalsIgnoreCase(formatName))
}
