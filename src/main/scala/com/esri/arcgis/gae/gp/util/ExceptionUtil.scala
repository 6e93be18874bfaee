/*
 * Walks a throwable's cause chain, outermost first, to test for or pick out an exception type,
 * gather localizable messages, or join the messages into one string.
 */
package com.esri.arcgis.gae.gp.util

import com.esri.arcgis.gae.l10n.{LocalizableException, LocalizableMessage}

object ExceptionUtil {

  def flatten(t: Throwable): Seq[Throwable] = {
    if (t.getCause == null) Seq(t) else t +: flatten(t.getCause)
  }

  def stackContains[T <: Throwable](t: Throwable)(
    implicit tag: scala.reflect.ClassTag[T]
  ): Boolean = {
    flatten(t).exists(tag.runtimeClass.isInstance(_))
  }

  def extract[T <: Throwable](t: Throwable)(
    implicit tag: scala.reflect.ClassTag[T]
  ): Option[T] = {
    flatten(t).find(tag.runtimeClass.isInstance(_)).map(_.asInstanceOf[T])
  }

  def collectLocalizableMessages(t: Throwable): Seq[LocalizableMessage] = {
    flatten(t).collect { case e: LocalizableException => e.localizableMessage }
  }

  /**
   * Trailing whitespace and periods are trimmed, and the delimiter also ends the result: "Disk
   * full." then "IO failed" gives "Disk full. IO failed. ".
   */
  def getFlattenedString(t: Throwable, delimiter: String = ". "): String = {
    flatten(t).filter(_.getMessage != null).map { e =>
      e.getMessage.replaceAll("[\\s.]+$", "") // trim trailing whitespace and periods
    }.mkString("", delimiter, delimiter)
  }

}
