// Stand-in for the analytics engine's HDFS file system settings (com.esri.arcgis.st.io.fs.source).
package com.esri.arcgis.st.io.fs.source

import com.esri.arcgis.st.api.io.Property

/**
 * The settings of an HDFS file system data source.
 */
object HDFSSource {

  /** The properties: accessMode, principal, keytab and user. */
  val property = new Property.Named("hdfs")
}
