// Stand-in for the analytics engine's summary statistics (com.esri.arcgis.st.stats: SummaryStatistic, SummaryStatisticAccumulator).
package com.esri.arcgis.st.stats

import com.esri.arcgis.st.{Attribute, AttributeDataType, Feature, FeatureSchema, NumericDataType}
import org.json4s._
import org.json4s.jackson.JsonMethods.{compact, parse, render}

/**
 * A statistic on a field (`fieldName` is null for RecordCount). `outputName` overrides the output
 * field name; `weighted` marks a statistic weighted by the share of each feature's shape.
 */
case class SummaryStatistic(statistic: Statistic, fieldName: String, outputName: Option[String] = None, weighted: Boolean = false) {

  /** Tag placed in `Attribute.tags` of the output field of this statistic. */
  def fieldTag: String = "statistic:" + statistic.typeString + Option(fieldName).map(":" + _).getOrElse("")

  /** Name of the output field: `COUNT` for RecordCount, `SUM_pop` style otherwise. */
  def outputFieldName: String = outputName.getOrElse(statistic match {
    case Statistic.RecordCount => "COUNT"
    case s => s"${s.typeString}_$fieldName"
  })

  /** An empty accumulator of this statistic over features of `schema`. */
  def createAccumulator(schema: FeatureSchema): SummaryStatisticAccumulator = {
    val index = if (statistic == Statistic.RecordCount) -1 else schema.attributeIndex(fieldName)
    if (statistic != Statistic.RecordCount && index < 0) throw new IllegalArgumentException(s"Field '$fieldName' not found")
    new SummaryStatisticAccumulator(statistic, index)
  }
}

/** Defaults and the GP summary fields JSON (`[{"statisticType": "Sum", "onStatisticField": "pop"}]`). */
object SummaryStatistic {

  /** The record count, then the sum, min, max, mean and standard deviation of each numeric field. */
  def getDefaults(attributes: Seq[Attribute]): Seq[SummaryStatistic] =
    SummaryStatistic(Statistic.RecordCount, null) +: attributes.collect {
      case a if a.dataType.isInstanceOf[NumericDataType] =>
        Seq(Statistic.Sum, Statistic.Min, Statistic.Max, Statistic.Mean, Statistic.SampleStandardDeviation).map(_.on(a.name))
    }.flatten

  def toJson(stats: Seq[SummaryStatistic]): String = compact(render(JArray(stats.toList.map { s =>
    JObject(("statisticType" -> JString(s.statistic.typeString)) :: Option(s.fieldName).map("onStatisticField" -> JString(_)).toList)
  })))

  def fromJson(json: String): Seq[SummaryStatistic] = parse(json) match {
    case JArray(items) => items.map { item =>
      val statistic = item \ "statisticType" match {
        case JString(t) => Statistic.fromTypeString(t)
        case other => throw new IllegalArgumentException(s"Invalid statisticType $other")
      }
      val field = item \ "onStatisticField" match {
        case JString(f) => f
        case _ => null
      }
      SummaryStatistic(statistic, field)
    }
    case JNothing | JNull => Nil
    case other => throw new IllegalArgumentException(s"Invalid summary fields ${compact(render(other))}")
  }
}

/**
 * Accumulates one statistic over features: count, sum, min, max and the running mean and squared
 * deviations (mergeable), for the attribute at `index` (-1 for RecordCount).
 */
class SummaryStatisticAccumulator(val statistic: Statistic, index: Int) extends Serializable {
  private var records = 0L
  private var count = 0L
  private var n = 0L
  private var sum = 0.0
  private var min = Double.PositiveInfinity
  private var max = Double.NegativeInfinity
  private var mean = 0.0
  private var m2 = 0.0

  def add(f: Feature): SummaryStatisticAccumulator = {
    records += 1
    val value = if (index >= 0) f(index) else null
    if (value != null) count += 1
    SummaryStatisticAccumulator.toDouble(value).foreach { x =>
      n += 1
      sum += x
      min = math.min(min, x)
      max = math.max(max, x)
      val delta = x - mean
      mean += delta / n
      m2 += delta * (x - mean)
    }
    this
  }

  def merge(other: SummaryStatisticAccumulator): SummaryStatisticAccumulator = {
    if (other.n > 0) {
      val total = n + other.n
      val delta = other.mean - mean
      m2 = m2 + other.m2 + delta * delta * n * other.n / total
      mean = mean + delta * other.n / total
      n = total
      sum += other.sum
      min = math.min(min, other.min)
      max = math.max(max, other.max)
    }
    records += other.records
    count += other.count
    this
  }

  /** The statistic: a Long for the counts, a Double otherwise (NaN when there are too few values). */
  def getResult: Any = statistic match {
    case Statistic.RecordCount => records
    case Statistic.Count => count
    case Statistic.Sum => if (n == 0) Double.NaN else sum
    case Statistic.Min => if (n == 0) Double.NaN else min
    case Statistic.Max => if (n == 0) Double.NaN else max
    case Statistic.Mean => if (n == 0) Double.NaN else sum / n
    case Statistic.Range => if (n == 0) Double.NaN else max - min
    case Statistic.SampleVariance => if (n < 2) Double.NaN else m2 / (n - 1)
    case Statistic.SampleStandardDeviation => if (n < 2) Double.NaN else math.sqrt(m2 / (n - 1))
  }
}

private object SummaryStatisticAccumulator {
  /** A value as a number; dates as epoch milliseconds; null and non-numbers as None. */
  def toDouble(v: Any): Option[Double] = v match {
    case null => None
    case n: java.lang.Number => Some(n.doubleValue)
    case d: java.util.Date => Some(d.getTime.toDouble)
    case _ => None
  }
}
