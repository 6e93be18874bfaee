// Stand-in for the analytics engine's identifier naming rules (com.esri.arcgis.gae.io.util).
package com.esri.arcgis.gae.io.util

import scala.util.matching.Regex
import scala.util.{Failure, Success, Try}

/**
 * What a data store accepts as a name (of a field, a dataset, a service): at most `maxLength`
 * characters, a first character matching `firstCharPattern`, every other character matching
 * `charPattern`, and none of `reservedNames` (compared ignoring case). An absent part means no
 * limit. `rewrite` turns any name into an accepted one, putting `escapeChar` in place of what is
 * not accepted; `defaultName` is used when nothing of the name is left.
 */
case class IdentRule(maxLength: Option[Int] = None,
                     firstCharPattern: Option[Regex] = None,
                     charPattern: Option[Regex] = None,
                     defaultName: Option[String] = None,
                     reservedNames: Seq[String] = Nil,
                     escapeChar: Char = '_') {

  private def firstOk(c: Char): Boolean = firstCharPattern.forall(_.pattern.matcher(c.toString).matches())

  private def charOk(c: Char): Boolean = charPattern.forall(_.pattern.matcher(c.toString).matches())

  private def reserved(name: String): Boolean = reservedNames.exists(_.equalsIgnoreCase(name))

  /** The name itself when the rule accepts it, else a failure saying why not. */
  def validate(name: String): Try[String] = {
    def invalid(reason: String) = Failure(new IllegalArgumentException(s"Invalid name '$name': $reason"))
    if (name == null || name.isEmpty) invalid("empty")
    else if (maxLength.exists(name.length > _)) invalid(s"longer than ${maxLength.get} characters")
    else if (!firstOk(name.head)) invalid(s"first character '${name.head}' not allowed")
    else if (!name.tail.forall(charOk)) invalid(s"character '${name.tail.find(c => !charOk(c)).get}' not allowed")
    else if (reserved(name)) invalid("reserved name")
    else Success(name)
  }

  /** An accepted name made from `name`. */
  def rewrite(name: String): String = {
    val chars = Option(name).getOrElse("").map(c => if (charOk(c)) c else escapeChar)
    var result =
      if (chars.isEmpty) defaultName.getOrElse(escapeChar.toString)
      else if (firstOk(chars.head)) chars
      else if (firstOk(escapeChar)) escapeChar + chars
      else defaultName.getOrElse(escapeChar.toString) + chars
    if (reserved(result)) result = result + escapeChar
    maxLength.fold(result)(n => result.take(n))
  }
}

object IdentRule {

  /** The naming rule of geodatabase tables and fields. */
  object gdbDefaults {
    val firstCharPattern: Regex = """[\p{L}_]""".r
    val charPattern: Regex = """[\p{L}0-9_]""".r
    val reservedNames: Seq[String] = Seq(
      "ADD", "ALTER", "AND", "AS", "ASC", "BETWEEN", "BY", "COLUMN", "CREATE", "DATE", "DELETE", "DESC",
      "DROP", "EXISTS", "FOR", "FROM", "GROUP", "IN", "INSERT", "INTO", "IS", "LIKE", "NOT", "NULL", "OR",
      "ORDER", "SELECT", "SET", "TABLE", "UPDATE", "VALUES", "WHERE")
  }
}
