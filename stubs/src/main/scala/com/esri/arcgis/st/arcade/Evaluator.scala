// Stand-in for the analytics engine's expression parser and evaluator (com.esri.arcgis.st.arcade).
package com.esri.arcgis.st.arcade

import com.esri.arcgis.arcade._
import com.esri.arcgis.st.Feature
import com.esri.arcgis.st.time.{Instant, Interval}

import scala.collection.mutable
import scala.util.control.ControlThrowable

/** A node of a compiled expression: names are already resolved to variables, arguments and fields. */
private[arcade] sealed trait Node extends Serializable

private[arcade] object Node {
  case class Lit(value: Any) extends Node
  case class Var(name: String) extends Node
  case class Arg(index: Int) extends Node
  case class Field(arg: Int, field: Int) extends Node
  case class Index(obj: Node, key: Node, text: String) extends Node
  case class ArrayOf(items: Seq[Node]) extends Node
  case class Call(function: String, args: Seq[Node]) extends Node
  case class Unary(op: String, operand: Node) extends Node
  case class Binary(op: String, left: Node, right: Node) extends Node
  case class Assign(name: String, op: String, value: Node) extends Node
  case class Return(value: Node) extends Node
  case class If(condition: Node, thenPart: Node, elsePart: Option[Node]) extends Node
  case class Block(statements: Seq[Node]) extends Node
}

/** A feature bound to an argument at run time, with the field names of the argument's schema. */
private[arcade] case class FeatureValue(fields: Seq[String], feature: Feature) {
  def get(name: String, argName: String): Any = {
    val i = Values.indexOf(fields, name)
    if (i < 0) throw new UndefinedReferenceException(s"$argName.$name")
    Values.of(feature.attributes(i))
  }
}

/** The state of one evaluation: argument values, variables, and the track the feature is on, if any. */
private[arcade] class Env(val args: Array[Any], val argNames: Seq[String],
                          val track: IndexedSeq[Feature], val index: Int) {
  val vars = new mutable.HashMap[String, Any]
}

/**
 * Parses an expression or script into a [[Node]] tree: `var`, assignment, `return`, `if`/`else`,
 * blocks, `||`, `&&`, `==`, `!=`, `<`, `<=`, `>`, `>=`, `+`, `-`, `*`, `/`, `%`, unary `!`, `-`, `+`,
 * member (`a.b`), index (`a["b"]`, `a[0]`), calls of the built-in functions, array literals,
 * numbers, strings, `true`, `false`, `null`. Undefined names, assignment targets and calls are checked
 * here, so errors come when the expression is compiled.
 */
private[arcade] class Parser(src: String, argNames: Seq[String], argFields: Seq[Seq[String]]) {
  import Node._

  private case class Tok(kind: Char, text: String, start: Int, end: Int) // kind: n(umber) s(tring) i(dent) o(p) e(nd)

  private val toks: IndexedSeq[Tok] = lex()
  private var p = 0
  private val declared = mutable.Set[String]()

  private def lex(): IndexedSeq[Tok] = {
    val out = mutable.ArrayBuffer[Tok]()
    var i = 0
    def at(k: Int): Char = if (k < src.length) src.charAt(k) else '\u0000'
    while (i < src.length) {
      val c = src.charAt(i)
      val start = i
      if (c.isWhitespace) i += 1
      else if (c == '/' && at(i + 1) == '/') { while (i < src.length && at(i) != '\n') i += 1 }
      else if (c == '/' && at(i + 1) == '*') {
        val close = src.indexOf("*/", i + 2)
        if (close < 0) throw new ArcadeException("Unterminated comment")
        i = close + 2
      } else if (c.isDigit || (c == '.' && at(i + 1).isDigit)) {
        while (at(i).isDigit || at(i) == '.') i += 1
        if (at(i) == 'e' || at(i) == 'E') {
          i += 1
          if (at(i) == '+' || at(i) == '-') i += 1
          while (at(i).isDigit) i += 1
        }
        out += Tok('n', src.substring(start, i), start, i)
      } else if (c == '"' || c == '\'') {
        val sb = new StringBuilder
        i += 1
        while (i < src.length && at(i) != c) {
          if (at(i) == '\\') {
            i += 1
            sb += (at(i) match { case 'n' => '\n'; case 't' => '\t'; case 'r' => '\r'; case o => o })
          } else sb += at(i)
          i += 1
        }
        if (i >= src.length) throw new ArcadeException("Unterminated string")
        i += 1
        out += Tok('s', sb.toString, start, i)
      } else if (c.isLetter || c == '_' || c == '$') {
        while (at(i).isLetterOrDigit || at(i) == '_' || at(i) == '$') i += 1
        out += Tok('i', src.substring(start, i), start, i)
      } else {
        val two = src.substring(i, math.min(i + 2, src.length))
        val op = if (Set("==", "!=", "<=", ">=", "&&", "||", "+=", "-=")(two)) two
          else if ("()[]{},.;<>=!+-*/%".indexOf(c) >= 0) c.toString
          else throw new ArcadeException(s"Unexpected character '$c' at ${i + 1}")
        i += op.length
        out += Tok('o', op, start, i)
      }
    }
    out += Tok('e', "", src.length, src.length)
    out
  }

  private def peek: Tok = toks(p)
  private def next(): Tok = { val t = toks(p); if (t.kind != 'e') p += 1; t }
  private def isOp(s: String): Boolean = peek.kind == 'o' && peek.text == s
  private def isWord(s: String): Boolean = peek.kind == 'i' && peek.text.equalsIgnoreCase(s)
  private def accept(s: String): Boolean = if (isOp(s)) { p += 1; true } else false
  private def expect(s: String): Unit =
    if (!accept(s)) throw new ArcadeException(s"Expected '$s' ${where(peek)}")
  private def where(t: Tok): String = if (t.kind == 'e') "at the end" else s"before '${t.text}' at ${t.start + 1}"
  private def textFrom(start: Int): String = src.substring(toks(start).start, toks(p - 1).end)

  /** The whole expression or script as one block. */
  def program(): Node = {
    val statements = mutable.ArrayBuffer[Node]()
    while (peek.kind != 'e') statements += statement()
    if (statements.isEmpty) throw new ArcadeException("Empty expression")
    Block(statements)
  }

  private def statement(): Node = {
    val s =
      if (isWord("var")) {
        next()
        val name = next()
        if (name.kind != 'i') throw new ArcadeException(s"Expected a variable name ${where(name)}")
        val value = if (accept("=")) expression() else Lit(null)
        declared += name.text.toLowerCase
        Assign(name.text.toLowerCase, "=", value)
      } else if (isWord("return")) {
        next()
        Return(if (isOp(";") || isOp("}") || peek.kind == 'e') Lit(null) else expression())
      } else if (isWord("if")) {
        next()
        expect("(")
        val condition = expression()
        expect(")")
        val thenPart = statement()
        If(condition, thenPart, if (isWord("else")) { next(); Some(statement()) } else None)
      } else if (accept("{")) {
        val statements = mutable.ArrayBuffer[Node]()
        while (!accept("}")) {
          if (peek.kind == 'e') throw new ArcadeException("Expected '}' at the end")
          statements += statement()
        }
        Block(statements)
      } else {
        val start = p
        val target = expression()
        if (isOp("=") || isOp("+=") || isOp("-=")) {
          val op = next().text
          target match {
            case Var(name) => Assign(name, op, expression())
            case _ => throw new LeftHandAssignmentException(textFrom(start).dropRight(op.length).trim)
          }
        } else target
      }
    accept(";")
    s
  }

  private def expression(): Node = binary(0)

  private val levels = IndexedSeq(Seq("||"), Seq("&&"), Seq("==", "!="), Seq("<", "<=", ">", ">="), Seq("+", "-"), Seq("*", "/", "%"))

  private def binary(level: Int): Node =
    if (level == levels.size) unary()
    else {
      var left = binary(level + 1)
      while (peek.kind == 'o' && levels(level).contains(peek.text)) {
        val op = next().text
        left = Binary(op, left, binary(level + 1))
      }
      left
    }

  private def unary(): Node =
    if (isOp("!") || isOp("-") || isOp("+")) { val op = next().text; Unary(op, unary()) }
    else postfix()

  private def postfix(): Node = {
    val start = p
    var node = primary()
    var more = true
    while (more) {
      if (accept(".")) {
        val name = next()
        if (name.kind != 'i') throw new ArcadeException(s"Expected a name ${where(name)}")
        node = member(node, Lit(name.text), textFrom(start))
      } else if (accept("[")) {
        val key = expression()
        expect("]")
        node = member(node, key, textFrom(start))
      } else if (isOp("(")) {
        throw new NotAFunctionException(textFrom(start))
      } else more = false
    }
    node
  }

  /** `obj.key` or `obj[key]`: a field of an argument is resolved now when the key is known. */
  private def member(obj: Node, key: Node, text: String): Node = (obj, key) match {
    case (Arg(a), Lit(name: String)) =>
      val i = Values.indexOf(argFields(a), name)
      if (i < 0) throw new UndefinedReferenceException(s"${argNames(a)}.$name")
      Field(a, i)
    case _ => Index(obj, key, text)
  }

  private def primary(): Node = {
    val t = next()
    t.kind match {
      case 'n' => Lit(t.text.toDouble)
      case 's' => Lit(t.text)
      case 'o' if t.text == "(" =>
        val e = expression()
        expect(")")
        e
      case 'o' if t.text == "[" =>
        val items = mutable.ArrayBuffer[Node]()
        if (!accept("]")) {
          do items += expression() while (accept(","))
          expect("]")
        }
        ArrayOf(items)
      case 'i' =>
        val lower = t.text.toLowerCase
        lower match {
          case "true" => Lit(true)
          case "false" => Lit(false)
          case "null" => Lit(null)
          case _ if isOp("(") => call(t.text)
          case _ if declared(lower) => Var(lower)
          case _ if argNames.exists(_.equalsIgnoreCase(t.text)) => Arg(argNames.indexWhere(_.equalsIgnoreCase(t.text)))
          case "pi" => Lit(math.Pi)
          case "infinity" => Lit(Double.PositiveInfinity)
          case _ => throw new UndefinedReferenceException(t.text)
        }
      case _ => throw new ArcadeException(s"Unexpected ${where(t)}")
    }
  }

  private def call(name: String): Node = {
    val lower = name.toLowerCase
    val function = Functions.table.getOrElse(lower,
      if (declared(lower) || argNames.exists(_.equalsIgnoreCase(name))) throw new NotAFunctionException(name)
      else throw new UndefinedReferenceException(name))
    expect("(")
    val args = mutable.ArrayBuffer[Node]()
    if (!accept(")")) {
      do args += expression() while (accept(","))
      expect(")")
    }
    if (args.size < function.minArgs || args.size > function.maxArgs) throw new InvalidParametersException(function.name)
    Call(lower, args)
  }
}

/** Evaluates a [[Node]] tree. */
private[arcade] object Evaluator {
  import Node._

  private class Returned(val value: Any) extends ControlThrowable

  /** The value of the program: the value returned, or else that of the last statement run. */
  def run(program: Node, env: Env): Any =
    try eval(program, env) catch { case r: Returned => r.value }

  def eval(node: Node, env: Env): Any = node match {
    case Lit(v) => v
    case Var(name) => env.vars.getOrElse(name, null)
    case Arg(i) => env.args(i)
    case Field(a, i) => Values.of(env.args(a).asInstanceOf[FeatureValue].feature.attributes(i))
    case Index(obj, key, text) =>
      (eval(obj, env), eval(key, env)) match {
        case (f: FeatureValue, k: String) => f.get(k, text.takeWhile(c => c != '.' && c != '['))
        case (a: IndexedSeq[_], k: Double) =>
          val i = if (k < 0) a.size + k.toInt else k.toInt
          if (i < 0 || i >= a.size) throw new ArcadeException(s"Index $k is out of range in '$text'")
          a(i)
        case (s: String, k: Double) =>
          val i = k.toInt
          if (i < 0 || i >= s.length) throw new ArcadeException(s"Index $k is out of range in '$text'")
          s.substring(i, i + 1)
        case _ => throw new ArcadeException(s"'$text' cannot be read")
      }
    case ArrayOf(items) => items.map(eval(_, env)).toVector
    case Call(name, args) => Functions.table(name).body(args.map(eval(_, env)), env)
    case Unary("!", e) => !Values.toBoolean(eval(e, env))
    case Unary("-", e) => -Values.toNumber(eval(e, env))
    case Unary(_, e) => Values.toNumber(eval(e, env))
    case Binary("&&", l, r) => Values.toBoolean(eval(l, env)) && Values.toBoolean(eval(r, env))
    case Binary("||", l, r) => Values.toBoolean(eval(l, env)) || Values.toBoolean(eval(r, env))
    case Binary(op, l, r) => Values.binary(op, eval(l, env), eval(r, env))
    case Assign(name, op, value) =>
      val v = eval(value, env)
      env.vars(name) = if (op == "=") v else Values.binary(op.take(1), env.vars.getOrElse(name, null), v)
      null
    case Return(value) => throw new Returned(eval(value, env))
    case If(condition, thenPart, elsePart) =>
      if (Values.toBoolean(eval(condition, env))) eval(thenPart, env) else elsePart.map(eval(_, env)).orNull
    case Block(statements) =>
      var last: Any = null
      statements.foreach { s => last = eval(s, env) }
      last
  }
}

/** Expression values (null, Double, String, Boolean, java.util.Date, arrays) and their conversions. */
private[arcade] object Values {

  def indexOf(fields: Seq[String], name: String): Int = {
    val exact = fields.indexOf(name)
    if (exact >= 0) exact else fields.indexWhere(_.equalsIgnoreCase(name))
  }

  /** A stored attribute value as an expression value: every number is a Double. */
  def of(v: Any): Any = v match {
    case n: java.lang.Number => n.doubleValue
    case d: java.util.Date => new java.util.Date(d.getTime)
    case other => other
  }

  def toNumber(v: Any): Double = v match {
    case null => 0.0
    case d: Double => d
    case n: java.lang.Number => n.doubleValue
    case b: Boolean => if (b) 1.0 else 0.0
    case s: String => if (s.trim.isEmpty) 0.0 else try s.trim.toDouble catch { case _: NumberFormatException => Double.NaN }
    case d: java.util.Date => d.getTime.toDouble
    case _ => Double.NaN
  }

  def toBoolean(v: Any): Boolean = v match {
    case null => false
    case b: Boolean => b
    case d: Double => d != 0 && !d.isNaN
    case s: String => s.nonEmpty
    case _ => true
  }

  def toText(v: Any): String = v match {
    case null => ""
    case d: Double =>
      if (d.isWhole && math.abs(d) < 1e15) d.toLong.toString
      else if (d.isNaN) "NaN" else d.toString
    case d: java.util.Date => java.time.Instant.ofEpochMilli(d.getTime).toString
    case a: IndexedSeq[_] => a.map(toText).mkString(",")
    case f: FeatureValue => f.fields.zip(f.feature.attributes).map { case (k, x) => s"$k: ${toText(of(x))}" }.mkString("{", ", ", "}")
    case other => other.toString
  }

  def equal(a: Any, b: Any): Boolean = (a, b) match {
    case (null, null) => true
    case (null, _) | (_, null) => false
    case (x: Double, y: Double) => x == y
    case (x: java.util.Date, y: java.util.Date) => x.getTime == y.getTime
    case (x: IndexedSeq[_], y: IndexedSeq[_]) => x.size == y.size && x.zip(y).forall { case (i, j) => equal(i, j) }
    case _ => a == b
  }

  def binary(op: String, a: Any, b: Any): Any = op match {
    case "==" => equal(a, b)
    case "!=" => !equal(a, b)
    case "+" => (a, b) match {
      case (_: String, _) | (_, _: String) => toText(a) + toText(b)
      case _ => toNumber(a) + toNumber(b)
    }
    case "-" => toNumber(a) - toNumber(b)
    case "*" => toNumber(a) * toNumber(b)
    case "/" => toNumber(a) / toNumber(b)
    case "%" => toNumber(a) % toNumber(b)
    case _ =>
      val c = (a, b) match {
        case (x: String, y: String) => x.compareTo(y).toDouble
        case _ => toNumber(a) - toNumber(b)
      }
      !c.isNaN && (op match {
        case "<" => c < 0
        case "<=" => c <= 0
        case ">" => c > 0
        case _ => c >= 0
      })
  }
}

/** The built-in functions, by lower-case name. */
private[arcade] object Functions {

  /** A function taking `minArgs` to `maxArgs` arguments. */
  case class Fn(name: String, minArgs: Int, maxArgs: Int, body: (Seq[Any], Env) => Any)

  private def numeric(name: String, f: Double => Double) = Fn(name, 1, 1, (a, _) => f(Values.toNumber(a.head)))

  private def text(name: String, a: Any): String = a match {
    case s: String => s
    case null => ""
    case d: Double => Values.toText(d)
    case _ => throw new InvalidParametersException(name)
  }

  private def int(name: String, a: Any): Int = a match {
    case d: Double if !d.isNaN => d.toInt
    case _ => throw new InvalidParametersException(name)
  }

  /** Each argument, or the items of a single array argument. */
  private def spread(a: Seq[Any]): Seq[Any] = a match {
    case Seq(items: IndexedSeq[_]) => items
    case _ => a
  }

  private def numbers(name: String, a: Seq[Any]): Seq[Double] =
    if (spread(a).isEmpty) throw new InvalidParametersException(name) else spread(a).map(Values.toNumber)

  private def track(name: String, env: Env): IndexedSeq[Feature] =
    if (env.track == null) throw new ArcadeException(s"$name can only be used in a track-aware expression")
    else env.track

  private def startMillis(f: Feature): Any = f.time match {
    case i: Instant => new java.util.Date(i.milliseconds)
    case i: Interval if !i.isEmpty => new java.util.Date(i.start.milliseconds)
    case _ => null
  }

  val table: Map[String, Fn] = Seq(
    numeric("Abs", math.abs),
    numeric("Ceil", math.ceil),
    numeric("Floor", math.floor),
    numeric("Sqrt", math.sqrt),
    Fn("Pow", 2, 2, (a, _) => math.pow(Values.toNumber(a(0)), Values.toNumber(a(1)))),
    Fn("Round", 1, 2, (a, _) => {
      val x = Values.toNumber(a.head)
      if (x.isNaN || x.isInfinite) x
      else BigDecimal(x).setScale(if (a.size > 1) int("Round", a(1)) else 0, BigDecimal.RoundingMode.HALF_UP).toDouble
    }),
    Fn("Min", 1, Int.MaxValue, (a, _) => numbers("Min", a).min),
    Fn("Max", 1, Int.MaxValue, (a, _) => numbers("Max", a).max),
    Fn("Number", 1, 1, (a, _) => Values.toNumber(a.head)),
    Fn("Text", 1, 1, (a, _) => Values.toText(a.head)),
    Fn("Upper", 1, 1, (a, _) => text("Upper", a.head).toUpperCase),
    Fn("Lower", 1, 1, (a, _) => text("Lower", a.head).toLowerCase),
    Fn("Trim", 1, 1, (a, _) => text("Trim", a.head).trim),
    Fn("Left", 2, 2, (a, _) => text("Left", a(0)).take(int("Left", a(1)))),
    Fn("Right", 2, 2, (a, _) => text("Right", a(0)).takeRight(int("Right", a(1)))),
    Fn("Mid", 2, 3, (a, _) => {
      val s = text("Mid", a(0)).drop(int("Mid", a(1)))
      if (a.size > 2) s.take(int("Mid", a(2))) else s
    }),
    Fn("Find", 2, 3, (a, _) => text("Find", a(1)).indexOf(text("Find", a(0)), if (a.size > 2) int("Find", a(2)) else 0).toDouble),
    Fn("Concatenate", 1, Int.MaxValue, (a, _) => a match {
      case Seq(items: IndexedSeq[_], sep) => items.map(Values.toText).mkString(text("Concatenate", sep))
      case _ => spread(a).map(Values.toText).mkString
    }),
    Fn("Count", 1, 1, (a, _) => a.head match {
      case items: IndexedSeq[_] => items.size.toDouble
      case s: String => s.length.toDouble
      case _ => throw new InvalidParametersException("Count")
    }),
    Fn("IsEmpty", 1, 1, (a, _) => a.head == null || a.head == ""),
    Fn("DefaultValue", 2, 2, (a, _) => if (a(0) == null || a(0) == "") a(1) else a(0)),
    Fn("IIf", 3, 3, (a, _) => if (Values.toBoolean(a(0))) a(1) else a(2)),
    Fn("When", 3, Int.MaxValue, (a, _) => {
      if (a.size % 2 == 0) throw new InvalidParametersException("When")
      a.dropRight(1).grouped(2).collectFirst { case Seq(c, v) if Values.toBoolean(c) => v }.getOrElse(a.last)
    }),
    Fn("Decode", 4, Int.MaxValue, (a, _) => {
      if (a.size % 2 != 0) throw new InvalidParametersException("Decode")
      a.tail.dropRight(1).grouped(2).collectFirst { case Seq(m, v) if Values.equal(a.head, m) => v }.getOrElse(a.last)
    }),
    // Track-aware functions: the feature's place on its time-ordered track.
    Fn("TrackIndex", 0, 0, (_, env) => { track("TrackIndex", env); env.index.toDouble }),
    Fn("TrackStartTime", 0, 0, (_, env) => startMillis(track("TrackStartTime", env).head)),
    Fn("TrackCurrentTime", 0, 0, (_, env) => startMillis(track("TrackCurrentTime", env)(env.index))),
    // The values of a field on the features from startOffset (inclusive) to endOffset (exclusive)
    // around the current one, e.g. (-1, 1) gives the previous and current values.
    Fn("TrackFieldWindow", 3, 3, (a, env) => {
      val t = track("TrackFieldWindow", env)
      val fields = env.args(0) match {
        case f: FeatureValue => f.fields
        case _ => throw new InvalidParametersException("TrackFieldWindow")
      }
      val i = Values.indexOf(fields, text("TrackFieldWindow", a(0)))
      if (i < 0) throw new UndefinedReferenceException(s"${env.argNames.head}.${a(0)}")
      val from = math.max(0, env.index + int("TrackFieldWindow", a(1)))
      val until = math.min(t.size, env.index + int("TrackFieldWindow", a(2)))
      (from until until).map(j => Values.of(t(j).attributes(i))).toVector
    })
  ).map(f => f.name.toLowerCase -> f).toMap
}
