// Stand-in for the expression language's errors (com.esri.arcgis.arcade).
package com.esri.arcgis.arcade

/** An error in compiling or evaluating an expression. */
class ArcadeException(message: String, cause: Throwable) extends RuntimeException(message, cause) {
  def this(message: String) = this(message, null)
}

/** A function called with arguments it does not take. */
class InvalidParametersException(functionName: String)
  extends ArcadeException(s"Invalid parameters for function '$functionName'") {
  def getFunctionName: String = functionName
}

/** An assignment to something that cannot be assigned. */
class LeftHandAssignmentException(target: String)
  extends ArcadeException(s"Invalid left-hand side in assignment: '$target'")

/** A call of something that is not a function. */
class NotAFunctionException(description: String)
  extends ArcadeException(s"'$description' is not a function") {
  def getDescription: String = description
}

/** A name that is not defined. */
class UndefinedReferenceException(variableName: String)
  extends ArcadeException(s"'$variableName' is not defined") {
  def getVariableName: String = variableName
}
