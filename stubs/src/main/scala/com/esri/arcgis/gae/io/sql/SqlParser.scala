// Stand-in for the analytics engine's SQL where clause parser (com.esri.arcgis.gae.io.sql).
package com.esri.arcgis.gae.io.sql

import java.time.format.DateTimeFormatter
import java.time.{LocalDate, LocalDateTime, ZoneOffset}

import scala.collection.mutable.ArrayBuffer

/** A node of a parsed where clause. `eval` reads field values through `row`; null means unknown. */
private[sql] sealed trait SqlExpr extends Serializable {
  def eval(row: String => Any): Any
  def columns: Seq[String] = Nil
  def mapColumns(f: String => String): SqlExpr = this
  def toSql: String
}

private[sql] object SqlExpr {

  /** Numbers and dates as doubles (dates in epoch milliseconds), characters as strings. */
  def norm(v: Any): Any = v match {
    case n: java.lang.Number => n.doubleValue()
    case d: java.util.Date => d.getTime.toDouble
    case i: java.time.Instant => i.toEpochMilli.toDouble
    case c: Char => c.toString
    case other => other
  }

  def compare(a: Any, b: Any): Option[Int] = (norm(a), norm(b)) match {
    case (null, _) | (_, null) => None
    case (x: Double, y: Double) => Some(java.lang.Double.compare(x, y))
    case (x: String, y: String) => Some(x.compareTo(y))
    case (x: Double, y: String) => Some(scala.util.Try(java.lang.Double.compare(x, y.trim.toDouble)).getOrElse(x.toString.compareTo(y)))
    case (x: String, y: Double) => compare(y, x).map(-_)
    case (x: Boolean, y: Boolean) => Some(x.compareTo(y))
    case (x, y) => Some(x.toString.compareTo(y.toString))
  }

  def truth(v: Any): Option[Boolean] = v match {
    case b: Boolean => Some(b)
    case _ => None
  }

  def fromTruth(t: Option[Boolean]): Any = t.getOrElse(null)
}

import com.esri.arcgis.gae.io.sql.SqlExpr._

private[sql] case class Column(name: String) extends SqlExpr {
  def eval(row: String => Any): Any = row(name)
  override def columns: Seq[String] = Seq(name)
  override def mapColumns(f: String => String): SqlExpr = Column(f(name))
  def toSql: String = if (name.matches("[A-Za-z_][A-Za-z0-9_]*")) name else "\"" + name.replace("\"", "\"\"") + "\""
}

private[sql] case class Literal(value: Any, text: String) extends SqlExpr {
  def eval(row: String => Any): Any = value
  def toSql: String = text
}

private[sql] case class Not(e: SqlExpr) extends SqlExpr {
  def eval(row: String => Any): Any = fromTruth(truth(e.eval(row)).map(!_))
  override def columns: Seq[String] = e.columns
  override def mapColumns(f: String => String): SqlExpr = Not(e.mapColumns(f))
  def toSql: String = s"NOT (${e.toSql})"
}

private[sql] case class Logical(and: Boolean, a: SqlExpr, b: SqlExpr) extends SqlExpr {
  def eval(row: String => Any): Any = {
    val (x, y) = (truth(a.eval(row)), truth(b.eval(row)))
    if (and) {
      if (x.contains(false) || y.contains(false)) false else if (x.isEmpty || y.isEmpty) null else true
    } else {
      if (x.contains(true) || y.contains(true)) true else if (x.isEmpty || y.isEmpty) null else false
    }
  }
  override def columns: Seq[String] = a.columns ++ b.columns
  override def mapColumns(f: String => String): SqlExpr = Logical(and, a.mapColumns(f), b.mapColumns(f))
  def toSql: String = s"(${a.toSql}) ${if (and) "AND" else "OR"} (${b.toSql})"
}

private[sql] case class Compare(op: String, a: SqlExpr, b: SqlExpr) extends SqlExpr {
  def eval(row: String => Any): Any = compare(a.eval(row), b.eval(row)) match {
    case None => null
    case Some(c) => op match {
      case "=" => c == 0
      case "<>" | "!=" => c != 0
      case "<" => c < 0
      case "<=" => c <= 0
      case ">" => c > 0
      case ">=" => c >= 0
    }
  }
  override def columns: Seq[String] = a.columns ++ b.columns
  override def mapColumns(f: String => String): SqlExpr = Compare(op, a.mapColumns(f), b.mapColumns(f))
  def toSql: String = s"${a.toSql} $op ${b.toSql}"
}

private[sql] case class IsNull(e: SqlExpr, negated: Boolean) extends SqlExpr {
  def eval(row: String => Any): Any = (e.eval(row) == null) != negated
  override def columns: Seq[String] = e.columns
  override def mapColumns(f: String => String): SqlExpr = IsNull(e.mapColumns(f), negated)
  def toSql: String = s"${e.toSql} IS ${if (negated) "NOT " else ""}NULL"
}

private[sql] case class In(e: SqlExpr, list: Seq[SqlExpr], negated: Boolean) extends SqlExpr {
  def eval(row: String => Any): Any = {
    val v = e.eval(row)
    val results = list.map(x => compare(v, x.eval(row)).map(_ == 0))
    val found = if (results.contains(Some(true))) Some(true) else if (results.contains(None)) None else Some(false)
    fromTruth(found.map(_ != negated))
  }
  override def columns: Seq[String] = e.columns ++ list.flatMap(_.columns)
  override def mapColumns(f: String => String): SqlExpr = In(e.mapColumns(f), list.map(_.mapColumns(f)), negated)
  def toSql: String = s"${e.toSql} ${if (negated) "NOT " else ""}IN (${list.map(_.toSql).mkString(", ")})"
}

private[sql] case class Like(e: SqlExpr, pattern: SqlExpr, negated: Boolean) extends SqlExpr {
  def eval(row: String => Any): Any = (e.eval(row), pattern.eval(row)) match {
    case (null, _) | (_, null) => null
    case (v, p) =>
      val regex = p.toString.map {
        case '%' => ".*"
        case '_' => "."
        case c => java.util.regex.Pattern.quote(c.toString)
      }.mkString
      v.toString.matches("(?s)" + regex) != negated
  }
  override def columns: Seq[String] = e.columns ++ pattern.columns
  override def mapColumns(f: String => String): SqlExpr = Like(e.mapColumns(f), pattern.mapColumns(f), negated)
  def toSql: String = s"${e.toSql} ${if (negated) "NOT " else ""}LIKE ${pattern.toSql}"
}

private[sql] case class Between(e: SqlExpr, low: SqlExpr, high: SqlExpr, negated: Boolean) extends SqlExpr {
  def eval(row: String => Any): Any = {
    val v = e.eval(row)
    (compare(v, low.eval(row)), compare(v, high.eval(row))) match {
      case (Some(l), Some(h)) => (l >= 0 && h <= 0) != negated
      case _ => null
    }
  }
  override def columns: Seq[String] = e.columns ++ low.columns ++ high.columns
  override def mapColumns(f: String => String): SqlExpr =
    Between(e.mapColumns(f), low.mapColumns(f), high.mapColumns(f), negated)
  def toSql: String = s"${e.toSql} ${if (negated) "NOT " else ""}BETWEEN ${low.toSql} AND ${high.toSql}"
}

private[sql] case class Arithmetic(op: Char, a: SqlExpr, b: SqlExpr) extends SqlExpr {
  def eval(row: String => Any): Any = (norm(a.eval(row)), norm(b.eval(row))) match {
    case (x: Double, y: Double) => op match {
      case '+' => x + y
      case '-' => x - y
      case '*' => x * y
      case '/' => if (y == 0) null else x / y
    }
    case (x: String, y: String) if op == '+' => x + y
    case _ => null
  }
  override def columns: Seq[String] = a.columns ++ b.columns
  override def mapColumns(f: String => String): SqlExpr = Arithmetic(op, a.mapColumns(f), b.mapColumns(f))
  def toSql: String = s"(${a.toSql} $op ${b.toSql})"
}

private[sql] case class Negate(e: SqlExpr) extends SqlExpr {
  def eval(row: String => Any): Any = norm(e.eval(row)) match {
    case x: Double => -x
    case _ => null
  }
  override def columns: Seq[String] = e.columns
  override def mapColumns(f: String => String): SqlExpr = Negate(e.mapColumns(f))
  def toSql: String = s"-(${e.toSql})"
}

private[sql] case class Call(name: String, args: Seq[SqlExpr]) extends SqlExpr {
  def eval(row: String => Any): Any = (name, args.map(a => norm(a.eval(row)))) match {
    case (_, vs) if vs.contains(null) => null
    case ("UPPER", Seq(v)) => v.toString.toUpperCase
    case ("LOWER", Seq(v)) => v.toString.toLowerCase
    case ("ABS", Seq(v: Double)) => math.abs(v)
    case _ => null
  }
  override def columns: Seq[String] = args.flatMap(_.columns)
  override def mapColumns(f: String => String): SqlExpr = Call(name, args.map(_.mapColumns(f)))
  def toSql: String = s"$name(${args.map(_.toSql).mkString(", ")})"
}

/** A recursive-descent parser of the where clause grammar of [[WhereClause]]. */
private[sql] class SqlParser(sql: String) {

  private sealed trait Token
  private case class Ident(name: String) extends Token
  private case class Num(text: String) extends Token
  private case class Str(value: String) extends Token
  private case class Sym(s: String) extends Token
  private case class Kw(word: String) extends Token

  private val keywords = Set("AND", "OR", "NOT", "IS", "NULL", "IN", "LIKE", "BETWEEN", "TRUE", "FALSE", "DATE", "TIMESTAMP")
  private val functions = Set("UPPER", "LOWER", "ABS")

  private val tokens: IndexedSeq[Token] = tokenize()
  private var pos = 0

  private def fail(what: String) = throw new IllegalArgumentException(s"Invalid where clause '$sql': $what")

  private def tokenize(): IndexedSeq[Token] = {
    if (sql == null) fail("null")
    val out = ArrayBuffer[Token]()
    var i = 0
    val n = sql.length
    while (i < n) {
      val c = sql.charAt(i)
      if (c.isWhitespace) i += 1
      else if (c == '\'' || c == '"') {
        val sb = new StringBuilder
        i += 1
        var closed = false
        while (!closed) {
          if (i >= n) fail("unterminated quote")
          if (sql.charAt(i) == c) {
            if (i + 1 < n && sql.charAt(i + 1) == c) { sb += c; i += 2 } else { closed = true; i += 1 }
          } else { sb += sql.charAt(i); i += 1 }
        }
        out += (if (c == '\'') Str(sb.toString) else Ident(sb.toString))
      } else if (c.isDigit || (c == '.' && i + 1 < n && sql.charAt(i + 1).isDigit)) {
        val start = i
        while (i < n && (sql.charAt(i).isDigit || sql.charAt(i) == '.')) i += 1
        if (i < n && (sql.charAt(i) == 'e' || sql.charAt(i) == 'E')) {
          i += 1
          if (i < n && (sql.charAt(i) == '+' || sql.charAt(i) == '-')) i += 1
          while (i < n && sql.charAt(i).isDigit) i += 1
        }
        out += Num(sql.substring(start, i))
      } else if (c.isLetter || c == '_') {
        val start = i
        while (i < n && (sql.charAt(i).isLetterOrDigit || sql.charAt(i) == '_' || sql.charAt(i) == '.')) i += 1
        val word = sql.substring(start, i)
        out += (if (keywords.contains(word.toUpperCase)) Kw(word.toUpperCase) else Ident(word))
      } else {
        val two = if (i + 1 < n) sql.substring(i, i + 2) else ""
        if (Set("<>", "!=", "<=", ">=").contains(two)) { out += Sym(two); i += 2 }
        else if ("=<>(),+-*/".indexOf(c) >= 0) { out += Sym(c.toString); i += 1 }
        else fail(s"unexpected character '$c'")
      }
    }
    out.toIndexedSeq
  }

  private def peek: Option[Token] = tokens.lift(pos)

  private def next(): Token = { val t = peek.getOrElse(fail("unexpected end")); pos += 1; t }

  private def accept(t: Token): Boolean = if (peek.contains(t)) { pos += 1; true } else false

  private def expect(t: Token): Unit = if (!accept(t)) fail(s"expected $t at token ${pos + 1}")

  def parse(): SqlExpr = {
    val e = parseOr()
    if (peek.isDefined) fail(s"unexpected ${peek.get}")
    e
  }

  private def parseOr(): SqlExpr = {
    var e = parseAnd()
    while (accept(Kw("OR"))) e = Logical(and = false, e, parseAnd())
    e
  }

  private def parseAnd(): SqlExpr = {
    var e = parseNot()
    while (accept(Kw("AND"))) e = Logical(and = true, e, parseNot())
    e
  }

  private def parseNot(): SqlExpr = if (accept(Kw("NOT"))) Not(parseNot()) else parsePredicate()

  private def parsePredicate(): SqlExpr = {
    val left = parseAdditive()
    peek match {
      case Some(Sym(op)) if Set("=", "<>", "!=", "<", "<=", ">", ">=").contains(op) =>
        pos += 1
        Compare(op, left, parseAdditive())
      case Some(Kw("IS")) =>
        pos += 1
        val negated = accept(Kw("NOT"))
        expect(Kw("NULL"))
        IsNull(left, negated)
      case Some(Kw(_)) =>
        val negated = accept(Kw("NOT"))
        next() match {
          case Kw("IN") =>
            expect(Sym("("))
            val list = ArrayBuffer(parseAdditive())
            while (accept(Sym(","))) list += parseAdditive()
            expect(Sym(")"))
            In(left, list, negated)
          case Kw("LIKE") => Like(left, parseAdditive(), negated)
          case Kw("BETWEEN") =>
            val low = parseAdditive()
            expect(Kw("AND"))
            Between(left, low, parseAdditive(), negated)
          case t if !negated => pos -= 1; left
          case t => fail(s"unexpected $t after NOT")
        }
      case _ => left
    }
  }

  private def parseAdditive(): SqlExpr = {
    var e = parseMultiplicative()
    var more = true
    while (more) peek match {
      case Some(Sym(op)) if op == "+" || op == "-" => pos += 1; e = Arithmetic(op.head, e, parseMultiplicative())
      case _ => more = false
    }
    e
  }

  private def parseMultiplicative(): SqlExpr = {
    var e = parseUnary()
    var more = true
    while (more) peek match {
      case Some(Sym(op)) if op == "*" || op == "/" => pos += 1; e = Arithmetic(op.head, e, parseUnary())
      case _ => more = false
    }
    e
  }

  private def parseUnary(): SqlExpr =
    if (accept(Sym("-"))) Negate(parseUnary()) else if (accept(Sym("+"))) parseUnary() else parsePrimary()

  private def parsePrimary(): SqlExpr = next() match {
    case Num(text) => Literal(text.toDouble, text)
    case Str(value) => Literal(value, "'" + value.replace("'", "''") + "'")
    case Kw("TRUE") => Literal(true, "TRUE")
    case Kw("FALSE") => Literal(false, "FALSE")
    case Kw("NULL") => Literal(null, "NULL")
    case Kw(kind @ ("DATE" | "TIMESTAMP")) => next() match {
      case Str(text) => Literal(parseDate(text), s"$kind '$text'")
      case t => fail(s"expected a quoted date after $kind, found $t")
    }
    case Ident(name) if functions.contains(name.toUpperCase) && peek.contains(Sym("(")) =>
      pos += 1
      val args = ArrayBuffer[SqlExpr]()
      if (!accept(Sym(")"))) {
        args += parseOr()
        while (accept(Sym(","))) args += parseOr()
        expect(Sym(")"))
      }
      Call(name.toUpperCase, args)
    case Ident(name) => Column(name)
    case Sym("(") =>
      val e = parseOr()
      expect(Sym(")"))
      e
    case t => fail(s"unexpected $t")
  }

  /** Epoch milliseconds (UTC) of `yyyy-MM-dd` or `yyyy-MM-dd HH:mm:ss[.SSS]`. */
  private def parseDate(text: String): Double = {
    val t = text.trim
    scala.util.Try(LocalDate.parse(t).atStartOfDay(ZoneOffset.UTC).toInstant.toEpochMilli.toDouble).orElse(
      scala.util.Try(LocalDateTime.parse(t.replace(' ', 'T'), DateTimeFormatter.ISO_LOCAL_DATE_TIME)
        .toInstant(ZoneOffset.UTC).toEpochMilli.toDouble)
    ).getOrElse(fail(s"invalid date '$text'"))
  }
}
