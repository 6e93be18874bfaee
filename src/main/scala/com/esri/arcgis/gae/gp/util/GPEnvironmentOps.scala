/*
 * Reads the scratch workspace and output coordinate system settings from a geoprocessing
 * environment manager, converting each lazily on first access into Java paths or a geometry
 * spatial reference.
 */
package com.esri.arcgis.gae.gp.util

import java.io.File

import com.esri.arcgis.datasourcesfile.DEFolder
import com.esri.arcgis.gae.gp.InternalMessages
import com.esri.arcgis.geodatabase.DEWorkspace
import com.esri.arcgis.geoprocessing.{GPCoordinateSystem, IGPEnvironmentManager}
import com.esri.core.geometry.SpatialReference
import com.esri.arcgis.gae.gp.util.AOTypeConvert._

class GPEnvironmentOps(environment: IGPEnvironmentManager) {

  /**
   * Only a folder scratch workspace is accepted; any other value raises an internal GP error when
   * first read.
   */
  lazy val scratchFolder: String = environment.findEnvironment("scratchWorkspace").getValue match {
    case f: DEFolder => toJavaPath(f.getCatalogPath)
    case _ => throw InternalMessages.GP_INTERNAL_ERROR("Scratch folder not set in GP environment").asException
  }

  lazy val scratchWorkspace: Option[String] = environment.findEnvironment("scratchWorkspace").getValue match {
    case ws: DEWorkspace => Some(toJavaPath(ws.getPath))
    // A folder maps to scratch.gdb inside it, joined with the platform separator.
    case ws: DEFolder => Some(Seq(toJavaPath(ws.getCatalogPath), "scratch.gdb").mkString(File.separator))
    case _ => None
  }

  lazy val outputSpatialReference: Option[SpatialReference] =
    environment.findEnvironment("outputCoordinateSystem").getValue match {
      case c: GPCoordinateSystem if c.getSpatialReference != null => Some(toJava(c.getSpatialReference))
      case _ => None
    }
}
