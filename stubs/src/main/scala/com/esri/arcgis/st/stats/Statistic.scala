// Stand-in for the analytics engine's statistics (com.esri.arcgis.st.stats.Statistic).
package com.esri.arcgis.st.stats

import com.esri.arcgis.st.{AttributeDataType, NumericDataType}

/** A summary statistic kind; `typeString` is its name in the GP summary fields. */
sealed abstract class Statistic(val typeString: String) extends Serializable {

  /** Whether the statistic can be computed on a field of type `t`. */
  def isValidForType(t: AttributeDataType): Boolean = this match {
    case Statistic.RecordCount | Statistic.Count => true
    case Statistic.Min | Statistic.Max => t.isInstanceOf[NumericDataType] || t == AttributeDataType.Date
    case _ => t.isInstanceOf[NumericDataType]
  }

  /** This statistic on the field `fieldName` (null for RecordCount). */
  def on(fieldName: String): SummaryStatistic = SummaryStatistic(this, fieldName)

  override def toString: String = typeString
}

/** The statistics. */
object Statistic {
  /** Number of features. */
  case object RecordCount extends Statistic("RECORDCOUNT")
  /** Number of non-null values. */
  case object Count extends Statistic("COUNT")
  case object Sum extends Statistic("SUM")
  case object Min extends Statistic("MIN")
  case object Max extends Statistic("MAX")
  case object Mean extends Statistic("MEAN")
  /** Max minus min. */
  case object Range extends Statistic("RANGE")
  case object SampleVariance extends Statistic("VAR")
  case object SampleStandardDeviation extends Statistic("STDDEV")

  val values: Seq[Statistic] = Seq(RecordCount, Count, Sum, Min, Max, Mean, Range, SampleVariance, SampleStandardDeviation)

  /** Statistic by its type string, case-insensitive; throws IllegalArgumentException for others. */
  def fromTypeString(s: String): Statistic =
    values.find(_.typeString.equalsIgnoreCase(s)).getOrElse(throw new IllegalArgumentException(s"Unknown statistic '$s'"))
}
