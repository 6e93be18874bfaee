// Stand-in for the analytics engine's delimited text reader (com.esri.arcgis.gae.io.file).
package com.esri.arcgis.gae.io.file

import java.io.InputStream
import java.nio.charset.Charset

import com.esri.arcgis.gae.io.shp.Shapefile
import org.apache.spark.sql.types.StructField

/**
  * Reads records of delimited text from `in`: fields separated by `fieldDelimiter`, records ended by
  * `recordTerminator`, fields optionally quoted with `quoteChar`; from byte `startOffset` up to
  * `endOffset` (to the end when None), skipping the first record when `hasFieldNamesInFirstRow`.
  */
class DelimitedFileReader(in: InputStream,
                          fieldDelimiter: Char,
                          recordTerminator: Char,
                          hasFieldNamesInFirstRow: Boolean,
                          startOffset: Long,
                          endOffset: Option[Long],
                          charset: Charset,
                          quoteChar: Option[Char]) {

  /** Reads the next record; false at the end. */
  def readNext(): Boolean =
    throw new UnsupportedOperationException("not done yet: DelimitedFileReader")

  /** The fields of the record last read. */
  def collect: Seq[String] =
    throw new UnsupportedOperationException("not done yet: DelimitedFileReader")
}

/** File dataset helpers. */
object FileUtil {

  /** The attribute fields of a shapefile's `.dbf`, as Spark fields. */
  def getShapefileSchema(shapefile: Shapefile): Seq[StructField] =
    throw new UnsupportedOperationException("not done yet: FileUtil.getShapefileSchema")
}
