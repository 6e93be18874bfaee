// Stand-in for the analytics engine's operator error policies (com.esri.arcgis.st.op).
package com.esri.arcgis.st.op

/**
 * How an operator run treats per-feature errors reported through [[OperatorErrorHandler]].
 */
sealed trait OperatorErrorMode extends Serializable

object OperatorErrorMode {

  /** Errors are recorded and never fail the run. */
  case object FailNever extends OperatorErrorMode

  /**
   * The run fails once more than `fraction` of the features seen so far had errors, counted only
   * after at least `minCount` features were seen.
   */
  case class FailAtPercentageThreshold(fraction: Double, minCount: Int) extends OperatorErrorMode
}
