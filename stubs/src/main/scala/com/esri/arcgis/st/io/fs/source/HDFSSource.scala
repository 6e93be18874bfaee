// Stand-in for the analytics engine's HDFS file system settings (com.esri.arcgis.st.io.fs.source).
package com.esri.arcgis.st.io.fs.source

import com.esri.arcgis.st.api.io.Property

/**
 * The settings of an HDFS file system data source.
 */
object HDFSSource {

  object property {
    val accessMode = Property("hdfs.accessMode")
    val principal = Property("hdfs.principal")
    val keytab = Property("hdfs.keytab")
    val user = Property("hdfs.user")
  }
}
