// Stand-in for the analytics engine's delimited text reader (com.esri.arcgis.gae.io.file).
package com.esri.arcgis.gae.io.file

import java.io.{BufferedInputStream, ByteArrayOutputStream, InputStream}
import java.nio.charset.Charset

import com.esri.arcgis.gae.io.shp.Shapefile
import org.apache.spark.sql.types.StructField

/**
 * Reads records of delimited text from `in`: fields separated by `fieldDelimiter`, records ended by
 * `recordTerminator`, fields optionally quoted with `quoteChar` (a doubled quote inside quotes is
 * one quote; a quoted field may hold delimiters and terminators). Reads the records that start
 * from byte `startOffset` up to `endOffset` (to the end when None); a record cut by `startOffset`
 * belongs to the reader before it. Skips the first record when `hasFieldNamesInFirstRow` and the
 * reader starts at the top. Blank records are skipped; a `\r` before a `\n` terminator is dropped.
 * The terminator, delimiter and quote must be single bytes in `charset` (as in UTF-8 and Latin-1).
 */
class DelimitedFileReader(in: InputStream,
                          fieldDelimiter: Char,
                          recordTerminator: Char,
                          hasFieldNamesInFirstRow: Boolean,
                          startOffset: Long,
                          endOffset: Option[Long],
                          charset: Charset,
                          quoteChar: Option[Char]) {

  private val input = new BufferedInputStream(in)
  private val record = new ByteArrayOutputStream()
  private var position = 0L
  private var started = false
  private var current: Seq[String] = Nil

  /** Reads the next record; false at the end. */
  def readNext(): Boolean = {
    if (!started) start()
    var found = false
    var more = true
    while (!found && more) {
      val recordStart = position
      if (endOffset.exists(recordStart > _)) more = false
      else readRecord() match {
        case None => more = false
        case Some(fields) if fields == Seq("") =>
        case Some(fields) =>
          current = fields
          found = true
      }
    }
    if (!found) current = Nil
    found
  }

  /** The fields of the record last read. */
  def collect: Seq[String] = current

  private def start(): Unit = {
    started = true
    var skipped = 0L
    while (skipped < startOffset && input.read() >= 0) skipped += 1
    position = skipped
    if (startOffset > 0) skipRecord()
    else if (hasFieldNamesInFirstRow) readRecord()
  }

  private def skipRecord(): Unit = {
    var b = input.read()
    while (b >= 0 && b != recordTerminator.toInt) {
      position += 1
      b = input.read()
    }
    if (b >= 0) position += 1
  }

  /** The fields of the record at the current position; None at the end of the input. */
  private def readRecord(): Option[Seq[String]] = {
    val fields = Seq.newBuilder[String]
    record.reset()
    var quoted = false
    var wasQuoted = false
    var b = input.read()
    if (b < 0) return None
    var done = false
    while (!done) {
      if (b < 0) done = true
      else {
        position += 1
        val c = b.toChar
        if (quoteChar.contains(c)) {
          if (quoted) {
            input.mark(1)
            val next = input.read()
            if (next == b) {
              position += 1
              record.write(b)
            } else {
              if (next >= 0) input.reset()
              quoted = false
            }
          } else if (record.size == 0 && !wasQuoted) {
            quoted = true
            wasQuoted = true
          } else record.write(b)
        } else if (!quoted && c == fieldDelimiter) {
          fields += field(last = false)
          wasQuoted = false
        } else if (!quoted && c == recordTerminator) done = true
        else record.write(b)
        if (!done) b = input.read()
      }
    }
    fields += field(last = true)
    Some(fields.result())
  }

  private def field(last: Boolean): String = {
    var text = new String(record.toByteArray, charset)
    if (last && recordTerminator == '\n' && text.endsWith("\r")) text = text.dropRight(1)
    record.reset()
    text
  }
}

/** File dataset helpers. */
object FileUtil {

  /** The attribute fields of a shapefile's `.dbf`, as Spark fields. */
  def getShapefileSchema(shapefile: Shapefile): Seq[StructField] = shapefile.readSchema()
}
