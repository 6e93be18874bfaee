// Stand-in for the analytics engine's Arcade expression API (com.esri.arcgis.st.arcade).
package com.esri.arcgis.st.arcade

import com.esri.arcgis.st.{AttributeDataType, Feature, FeatureSchema}

/**
  * Compiles Arcade expressions into functions of features.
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
      * `singleValue`, the result must be one value.
      */
    def build[T](outputType: AttributeDataType, singleValue: Boolean): Feature => T =
      throw new UnsupportedOperationException("not done yet: Arcade evaluator")
  }
}

/**
  * A feature argument of an Arcade function: features of `schema`.
  */
class FeatureArgument(val schema: FeatureSchema) extends Serializable

object FeatureArgument {
  val DefaultFeatureArgumentName = "$feature"
}
