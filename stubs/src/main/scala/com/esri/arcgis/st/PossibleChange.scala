// Stand-in for the analytics engine's operator change hint (com.esri.arcgis.st.PossibleChange).
package com.esri.arcgis.st

/** Whether an operator may change a property of its input (count, extent). */
sealed abstract class PossibleChange extends Serializable

/** The possible changes. */
object PossibleChange {
  case object NoChange extends PossibleChange
  case object MayChange extends PossibleChange
}
