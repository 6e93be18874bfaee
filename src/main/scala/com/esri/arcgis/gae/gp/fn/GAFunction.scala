package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.l10n.LocalizableLogger

/** GAFunction represents the entry point for GA server functions */
trait GAFunction {

  private val log = LocalizableLogger.forClass[GAFunction]

  /** Name of function */
  val name: String
  /** Category of function */
  val category: String
  /** Description of function */
  val description: String
  /** Parameters of function */
  val parameters: Seq[Param[_]]

  /**
    * Executes the function
    * @param context connected context
    * @param paramReader parameter reader
    * @param paramWriter parameter writer
    */
  def executeFunction(context: GAFunctionContext,
                      paramReader: GAFunctionParamReader,
                      paramWriter: GAFunctionParamWriter): Unit = {
    log.debug(s"Executing function '$name'")
    // Implicit so that parameter lookups made while validating and executing can find the
    // arguments.
    implicit val args = GAFunctionArgs(parameters, paramReader, paramWriter)
    log.debug("Validating function inputs")
    // Inputs are checked before execute runs, so function logic sees only inputs that passed
    // validation.
    args.validateInputs()
    execute(context, args)
  }

  /**
    * Executes the function logic
    * @param context connected context
    * @param args function arguments
    */
  protected def execute(implicit context: GAFunctionContext, args: GAFunctionArgs): Unit

}
