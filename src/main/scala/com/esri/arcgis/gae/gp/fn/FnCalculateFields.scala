/*
 * Runs a field calculation over a feature layer as a GAFunction. It reads the input layer and a
 * JSON array of outField/expression pairs, builds a CalculateFieldsOperator against the layer's
 * schema, runs it through STOperatorSparkRunner and stores the result as the output layer. Parsing
 * and operator-construction failures are turned into client messages.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.gp.ClientMessages
import com.esri.arcgis.gae.op.STOperatorSparkRunner
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.st.MissingFieldsException
import com.esri.arcgis.st.op.CalculateFieldsOperator.{FieldCalculation, InvalidExpressionResultType, InvalidFieldExpression}
import com.esri.arcgis.st.op.CalculateFieldsOperator
import org.json4s.DefaultFormats
import org.json4s.jackson.JsonMethods.parse

/**
  * The input is field calculations and an arcgis feature rdd.
  * Field calculations are an array of:
  * - outField:  the output field name
  * - expression: the expression
  */
object FnCalculateFields extends GAFunction {
  val name = "CalculateFields"
  val description = "Calculate Fields"
  val category = "Analysis"

  case class FieldCalculationInput(outField: String,
                                   expression: String) {
    def toFieldCalculation: FieldCalculation = {
      new FieldCalculation(outField, expression)
    }
  }

  val pInputLayer = InputParam[FeatureRDD]("inputLayer", "Input Layer", required = true)
  val pFieldCalculations = InputParam[String]("fieldCalculations", "Field Calculations", required = true)
  val pOutputLayer = OutputParam[FeatureRDD]("output", "Output Layer")
  val parameters = Seq(pInputLayer, pFieldCalculations, pOutputLayer)

  protected def execute(implicit context: GAFunctionContext, args: GAFunctionArgs): Unit = {
    val inputLayer = args.required(pInputLayer)

    // extract needs these implicit formats to map each JSON object onto FieldCalculationInput by
    // key name.
    implicit val formats = DefaultFormats
    val fieldCalculations = try {
      parse(args.required(pFieldCalculations)).extract[Seq[FieldCalculationInput]].map(_.toFieldCalculation)
    } catch {
      // Any parse or extraction failure, such as malformed JSON or a missing key, is reported as
      // an invalid fieldCalculations parameter, with the cause attached.
      case e: Exception =>
        throw ClientMessages.INVALID_PARAMETER(pFieldCalculations.name).asException(e)
    }

    val operator = try {
      new CalculateFieldsOperator(inputLayer.featureSchema, fieldCalculations)
    } catch {
      // Only InvalidFieldExpression is translated here; any other exception from the constructor
      // propagates unchanged.
      case e: InvalidFieldExpression =>
        val fieldName = e.outputFieldName
        val reason = e.reason
        reason match {
          case e: MissingFieldsException =>
            // Reports the missing field names without attaching the cause, unlike the other two
            // branches.
            throw ClientMessages.FIELDS_NOT_IN_DATASET(e.fields).asException()
          case e: InvalidExpressionResultType =>
            throw ClientMessages.EXPR_UNSUPPORTED_RESULT_DATATYPE(fieldName).asException(reason)
          case _ =>
            throw ClientMessages.EXPR_INVALID(fieldName).asException(reason)
        }
    }

    args(pOutputLayer) = STOperatorSparkRunner.execute(inputLayer, operator)
  }

}
