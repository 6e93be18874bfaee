// Stand-in for the analytics engine's summary output columns (com.esri.arcgis.st.stats), shared by its summarizing operators.
package com.esri.arcgis.st.stats

import com.esri.arcgis.st.{Attribute, AttributeDataType, Feature, FeatureSchema}

/**
 * The output columns and values of `statistics` over features of `schema`: one column a statistic,
 * named by its output field name made unique against `reserved` (case-insensitive) and tagged with
 * its field tag. Counts are Int64, min and max of a date are dates, the others Float64; a statistic
 * with no values (e.g. a sum of nulls) is null.
 */
private[arcgis] class StatisticsSummarizer(schema: FeatureSchema, statistics: Seq[SummaryStatistic], reserved: Seq[String])
  extends Serializable {

  private val dateStatistic: Seq[Boolean] = statistics.map { s =>
    (s.statistic == Statistic.Min || s.statistic == Statistic.Max) &&
      schema.attributes(schema.attributeIndex(s.fieldName)).dataType == AttributeDataType.Date
  }

  val attributes: Seq[Attribute] = {
    val names = scala.collection.mutable.ArrayBuffer(reserved: _*)
    statistics.zip(dateStatistic).map { case (s, isDate) =>
      val base = s.outputFieldName
      val name = (base +: Iterator.from(1).map(i => s"${base}_$i").toStream).find(n => !names.exists(_.equalsIgnoreCase(n))).get
      names += name
      val dataType = s.statistic match {
        case Statistic.RecordCount | Statistic.Count => AttributeDataType.Int64
        case _ if isDate => AttributeDataType.Date
        case _ => AttributeDataType.Float64
      }
      Attribute(name, dataType, nullable = true, tags = Set(s.fieldTag))
    }
  }

  /** Fresh accumulators, one a statistic. */
  def zero(): Array[SummaryStatisticAccumulator] = statistics.map(_.createAccumulator(schema)).toArray

  def add(accumulators: Array[SummaryStatisticAccumulator], feature: Feature): Array[SummaryStatisticAccumulator] = {
    accumulators.foreach(_.add(feature))
    accumulators
  }

  def merge(a: Array[SummaryStatisticAccumulator], b: Array[SummaryStatisticAccumulator]): Array[SummaryStatisticAccumulator] = {
    a.zip(b).foreach { case (x, y) => x.merge(y) }
    a
  }

  /** The output values of the accumulators. */
  def values(accumulators: Array[SummaryStatisticAccumulator]): Array[Any] =
    accumulators.zip(dateStatistic).map {
      case (acc, isDate) => acc.getResult match {
        case d: Double if d.isNaN => null
        case d: Double if isDate => new java.sql.Timestamp(d.toLong)
        case v => v
      }
    }

  /** The output values over no features: counts 0, the others null. */
  def emptyValues: Array[Any] = values(zero())
}
