// Stand-in for the host's spatial reference types (com.esri.arcgis.geometry).
package com.esri.arcgis.geometry

/** A spatial reference. */
trait ISpatialReference

/** A spatial reference that can give its text (WKT or well-known id). */
trait IESRISpatialReferenceGEN2 {
  /** Puts the text in text(0) and its length in bytesWritten(0). */
  def exportToESRISpatialReference2(text: scala.Array[String], bytesWritten: scala.Array[Int]): Unit
}

/** A spatial reference made from its text (WKT or well-known id), which it gives back unchanged. */
class TextSpatialReference(text: String) extends ISpatialReference with IESRISpatialReferenceGEN2 {
  override def exportToESRISpatialReference2(textOut: scala.Array[String], bytesWritten: scala.Array[Int]): Unit = {
    textOut(0) = text
    bytesWritten(0) = text.length
  }

  override def toString: String = text
}

/** Makes spatial references. */
class SpatialReferenceEnvironment {
  /** Puts a spatial reference with the text in reference(0) and the text's length in bytesRead(0). */
  def createESRISpatialReference(text: String, reference: scala.Array[ISpatialReference],
                                 bytesRead: scala.Array[Int]): Unit = {
    require(text != null && text.trim.nonEmpty, "spatial reference text is empty")
    reference(0) = new TextSpatialReference(text)
    bytesRead(0) = text.length
  }
}
