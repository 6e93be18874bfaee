// Stand-in for the analytics engine's expression language (com.esri.arcgis.st.arcade).
package com.esri.arcgis.st.arcade

import com.esri.arcgis.arcade.ArcadeException
import com.esri.arcgis.st.{AttributeDataType, Feature, FeatureSchema}

/**
 * Compiles expressions into functions of features.
 */
object Arcade {

  /** Starts building a function of `expression`. */
  def function(expression: String): FunctionBuilder = new FunctionBuilder(expression, Nil)

  /** An expression and its named arguments, built into a function by `build`. */
  class FunctionBuilder(val expression: String, val arguments: Seq[(String, FeatureArgument)]) {

    /** Binds `name` (e.g. "$feature") to features of the argument's schema. */
    def argument(name: String, argument: FeatureArgument): FunctionBuilder =
      new FunctionBuilder(expression, arguments :+ (name -> argument))

    /**
     * Compiles the expression into a function whose result is converted to `outputType`; with
     * `singleValue`, the result must be one value. Errors in the expression (syntax, undefined
     * names and fields, calls) are raised here.
     */
    def build[T](outputType: AttributeDataType, singleValue: Boolean): ArcadeFunction[T] =
      compile[T](Some(outputType), singleValue)

    /** Compiles the expression as a condition: its value read as true or false. */
    def buildCondition(): ArcadeFunction[Boolean] = compile[Boolean](None, singleValue = true)

    private def compile[T](outputType: Option[AttributeDataType], singleValue: Boolean): ArcadeFunction[T] = {
      val names = arguments.map(_._1)
      val fields = arguments.map(_._2.schema.attributeNames)
      new ArcadeFunction[T](new Parser(expression, names, fields).program(), names, fields, outputType, singleValue)
    }
  }
}

/**
 * A compiled expression. Applied to one feature per argument, in the order the arguments were
 * bound; `inTrack` evaluates it for the feature at `index` of a time-ordered track, so the track
 * functions can see the other features.
 */
class ArcadeFunction[T] private[arcade](program: Node,
                                        argumentNames: Seq[String],
                                        argumentFields: Seq[Seq[String]],
                                        outputType: Option[AttributeDataType],
                                        singleValue: Boolean) extends (Feature => T) with Serializable {

  def apply(feature: Feature): T = applyAll(Seq(feature))

  def applyAll(features: Seq[Feature]): T = evaluate(features, null, 0)

  def inTrack(track: IndexedSeq[Feature], index: Int): T = evaluate(Seq(track(index)), track, index)

  private def evaluate(features: Seq[Feature], track: IndexedSeq[Feature], index: Int): T = {
    if (features.size != argumentNames.size)
      throw new IllegalArgumentException(s"${argumentNames.size} features expected, ${features.size} given")
    val args: Array[Any] = argumentFields.zip(features).map { case (fields, f) => FeatureValue(fields, f) }.toArray
    convert(Evaluator.run(program, new Env(args, argumentNames, track, index))).asInstanceOf[T]
  }

  /** The value as the output type: a condition's truth, or a value to store in a field of that type. */
  private def convert(v: Any): Any = {
    if (singleValue && (v.isInstanceOf[IndexedSeq[_]] || v.isInstanceOf[FeatureValue]))
      throw new ArcadeException("The expression must give a single value")
    def fail = throw new ArcadeException(s"Cannot convert '${Values.toText(v)}' to ${outputType.get}")
    def whole: Long = {
      val d = Values.toNumber(v)
      if (d.isNaN || d.isInfinite) fail else math.round(d)
    }
    outputType match {
      case None => Values.toBoolean(v)
      case _ if v == null => null
      case Some(AttributeDataType.String) => Values.toText(v)
      case Some(AttributeDataType.Date) => v match {
        case d: java.util.Date => new java.sql.Timestamp(d.getTime)
        case d: Double if !d.isNaN && !d.isInfinite => new java.sql.Timestamp(d.toLong)
        case _ => fail
      }
      case Some(AttributeDataType.Int8) => whole.toByte
      case Some(AttributeDataType.Int16) => whole.toShort
      case Some(AttributeDataType.Int32) => whole.toInt
      case Some(AttributeDataType.Int64) => whole
      case Some(t) =>
        val d = Values.toNumber(v)
        if (d.isNaN && !v.isInstanceOf[Double]) fail
        if (t == AttributeDataType.Float32) d.toFloat else d
    }
  }
}

/**
 * A feature argument of an expression function: features of `schema`.
 */
class FeatureArgument(val schema: FeatureSchema) extends Serializable

object FeatureArgument {
  val DefaultFeatureArgumentName = "$feature"
}
