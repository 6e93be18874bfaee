// Stand-in for the analytics engine's delimited text file format (com.esri.arcgis.st.io.fs.format).
package com.esri.arcgis.st.io.fs.format

import com.esri.arcgis.st.api.io.{FileFormatProvider, Property}

/**
 * Delimited text files. The field delimiter is a built-in, un-prefixed property; the others are
 * prefixed with the format name.
 */
object DelimitedFileFormat {

  val Name = "delimited"

  /** The properties the format reads. */
  object property {
    val fieldDelimiter = Property("fieldDelimiter")
    val recordTerminator = Property(s"$Name.recordTerminator")
    val quoteChar = Property(s"$Name.quoteChar")
    val hasHeaderRow = Property(s"$Name.hasHeaderRow", dataType = Property.DataType.Boolean)
    val encoding = Property(s"$Name.encoding")
  }

  class Provider extends FileFormatProvider {
    override def name: String = Name

    override def readProperties: Seq[Property] = Seq(
      property.fieldDelimiter, property.recordTerminator, property.quoteChar, property.hasHeaderRow, property.encoding)
  }
}
