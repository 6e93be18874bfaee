/*
 * Exposes a java.io.File as one DEFile parameter with no domain, using the parameter's text form:
 * reading wraps getAsText in a File, and writing stores toString.
 */
package com.esri.arcgis.gae.gp.fn

import java.io.File

import com.esri.arcgis.datasourcesfile.{DEFile, DEFileType}

class FileConverter extends SimpleGPValueConverter[File, DEFile] {
  def createGPType(domains: Seq[Domain[File]]): (DEFileType, DEFile, None.type) = {
    (new DEFileType, new DEFile, None)
  }
  def readGPValue(gpValue: DEFile): File = new File(gpValue.getAsText)
  def writeGPValue(gpValue: DEFile, value: File): Unit = gpValue.setAsText(value.toString)
}
