/*
 * Reads each input parameter once, at construction, through the reader and caches the optional
 * values. apply, required and eitherRequired then return those values typed, and throw
 * client-message exceptions when a value is missing or both are given. validateInputs checks
 * present values against their domains. Outputs go straight to the writer.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.gp.ClientMessages.{EITHER_FIELD_ONCE, EITHER_FIELD_REQUIRED, FIELD_REQUIRED}

import scala.util.{Failure, Success}

class GAFunctionArgs private(params: Seq[Param[_]], paramReader: GAFunctionParamReader, paramWriter: GAFunctionParamWriter) {

  /**
   * Non-input params are dropped, and a param read as None stays in the map with None.
   */
  val inputs: Map[InputParam[_], Option[Any]] = params.collect {
    case p: InputParam[_] => (p, paramReader.readParam(p))
  }.toMap

  def validateInputs(): Unit = inputs.foreach {
    case (param, Some(value)) =>
      param.domains.foreach(_.validateUnsafe(param, value, inputs) match {
        case Success(_) => ()
        case Failure(e) => throw e
      })
    case _ => ()
  }

  /**
   * The cast is unchecked, and an unknown param yields None.
   */
  def apply[T](param: InputParam[T]): Option[T] = inputs.getOrElse(param, None).asInstanceOf[Option[T]]

  def required[T](param: InputParam[T]): T = apply(param).getOrElse(throw FIELD_REQUIRED(param.description.name).asException)

  /**
   * Exactly one must be present, e.g. (Some(1), None) gives Left(1).
   */
  def eitherRequired[T1, T2](param1: InputParam[T1], param2: InputParam[T2]): Either[T1, T2] = (apply(param1), apply(param2)) match {
    case (None, None) => throw EITHER_FIELD_REQUIRED(param1.name, param2.name).asException
    case (Some(_), Some(_)) => throw EITHER_FIELD_ONCE(param1.name, param2.name).asException
    case (Some(left), None) => Left(left)
    case (None, Some(right)) => Right(right)
  }

  def update[T](param: OutputParam[T], value: T): Unit = paramWriter.writeParam(param, value)

}

object GAFunctionArgs {
  def apply(params: Seq[Param[_]], paramReader: GAFunctionParamReader, paramWriter: GAFunctionParamWriter): GAFunctionArgs = {
    new GAFunctionArgs(params, paramReader, paramWriter)
  }
}
