// Stand-in for the analytics engine's local file system (com.esri.arcgis.gae.fs.WindowsSafeLocalFileSystem).
package com.esri.arcgis.gae.fs

import java.io.IOException

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.permission.FsPermission
import org.apache.hadoop.fs.{LocalFileSystem, Path}

/** Hadoop's local file system, tolerant of file systems that cannot set permissions. */
class WindowsSafeLocalFileSystem extends LocalFileSystem {
  override def setPermission(p: Path, permission: FsPermission): Unit =
    try super.setPermission(p, permission) catch { case _: IOException => }
}

/** Registers the file system for `file:` paths. */
object WindowsSafeLocalFileSystem {
  def addToConfiguration(conf: Configuration): Unit = {
    conf.setClass("fs.file.impl", classOf[WindowsSafeLocalFileSystem], classOf[org.apache.hadoop.fs.FileSystem])
    conf.setBoolean("fs.file.impl.disable.cache", true)
  }
}
