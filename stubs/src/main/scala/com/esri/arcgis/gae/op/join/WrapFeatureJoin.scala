// Stand-in for the analytics engine's feature join on Spark (com.esri.arcgis.gae.op.join).
package com.esri.arcgis.gae.op.join

import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.st.bins.TimeSlices
import com.esri.arcgis.st.spark.join.FeatureRelationship
import com.esri.arcgis.st.stats.{StatisticsSummarizer, SummaryStatistic, SummaryStatisticAccumulator}
import com.esri.arcgis.st.time.{Instant, Interval, TimeCycle, TimeType}
import com.esri.arcgis.st.{Feature, TimeInfo}
import org.apache.spark.rdd.RDD

/**
 * The pairs of a target feature and a join feature for which `relationship` holds (every pair is
 * tested, the join features projected to the target's spatial reference). Each target feature is
 * kept, with its geometry and time, whether it has matches or not.
 */
class WrapFeatureJoin(val target: FeatureRDD, val join: FeatureRDD, val relationship: FeatureRelationship) {

  /** The target features by an id of their own. */
  private[join] lazy val targets: RDD[(Long, Feature)] = target.zipWithUniqueId().map(_.swap)

  /** (target id, join feature) for every matching pair. */
  private[join] def matches: RDD[(Long, Feature)] = {
    val matcher = relationship.matcher(target.featureSchema, join.featureSchema)
    targets.cartesian(join.projectedTo(target.featureSchema.sref))
      .filter { case ((_, t), j) => matcher(t, j) }.map { case ((id, _), j) => (id, j) }
  }

  /** Statistics of the join features named apart from the target's attributes. */
  private[join] def summarizer(statistics: Seq[SummaryStatistic]): StatisticsSummarizer =
    new StatisticsSummarizer(join.featureSchema, statistics, target.featureSchema.attributeNames)

  /** One row per target feature with the count and `statistics` of its matching join features. */
  def summarize(statistics: Seq[SummaryStatistic]): FeatureRDD = {
    val summary = summarizer(statistics)
    val empty = summary.emptyValues
    val summaries = matches.combineByKey((f: Feature) => summary.add(summary.zero(), f), summary.add, summary.merge)
    val rows = targets.leftOuterJoin(summaries).map { case (_, (t, accumulators)) =>
      t.copyFeature(attributes = t.attributes ++ accumulators.map(summary.values).getOrElse(empty))
    }
    val schema = target.featureSchema
    FeatureRDD(target.gaContext, rows, schema.copy(attributes = schema.attributes ++ summary.attributes))
  }

  /** The matches grouped by target feature. */
  def group(): GroupedFeatureJoin = new GroupedFeatureJoin(this)
}

object WrapFeatureJoin {
  def apply(target: FeatureRDD, join: FeatureRDD, relationship: FeatureRelationship): WrapFeatureJoin =
    new WrapFeatureJoin(target, join, relationship)
}

/** The matches of a join, grouped by target feature. */
class GroupedFeatureJoin(val featureJoin: WrapFeatureJoin) {

  /** The groups split further by the time step of `timeCycle` their join features fall in. */
  def panelize(timeCycle: TimeCycle): PanelizedFeatureJoin = new PanelizedFeatureJoin(this, timeCycle)

  /**
   * One row per match: the target's attributes then the join feature's (renamed `name_1` ... where
   * a target attribute has the name), with the target's geometry and time; a target without matches
   * once, with nulls for the join attributes.
   */
  def toFeatureRDD(): FeatureRDD = {
    val targetSchema = featureJoin.target.featureSchema
    val joinAttributes = featureJoin.join.featureSchema.attributes
    val names = scala.collection.mutable.ArrayBuffer(targetSchema.attributeNames: _*)
    val renamed = joinAttributes.map { a =>
      val name = (a.name +: Iterator.from(1).map(i => s"${a.name}_$i").toStream).find(n => !names.exists(_.equalsIgnoreCase(n))).get
      names += name
      a.copy(name = name)
    }
    val nulls = new Array[Any](joinAttributes.size)
    val rows = featureJoin.targets.leftOuterJoin(featureJoin.matches).map { case (_, (t, j)) =>
      t.copyFeature(attributes = t.attributes ++ j.map(_.attributes).getOrElse(nulls))
    }
    FeatureRDD(featureJoin.target.gaContext, rows, targetSchema.copy(attributes = targetSchema.attributes ++ renamed))
  }
}

/**
 * The matches of a join grouped by target feature and time slice of the cycle (join features
 * without time, or in no slice, are left out): a panel of every target over every slice from the
 * first to the last one that has a match.
 */
class PanelizedFeatureJoin(val grouped: GroupedFeatureJoin, val timeCycle: TimeCycle) {

  /** One row per target feature and time slice (its interval) with the count and `statistics` of its matches. */
  def summarize(statistics: Seq[SummaryStatistic]): FeatureRDD = {
    val featureJoin = grouped.featureJoin
    val cycle = timeCycle
    val summary = featureJoin.summarizer(statistics)
    val empty = summary.emptyValues
    val summaries: RDD[((Long, Long), Array[SummaryStatisticAccumulator])] = featureJoin.matches
      .flatMap { case (id, j) => TimeSlices.sliceOf(cycle, j.time).map(k => ((id, k), j)) }
      .combineByKey((f: Feature) => summary.add(summary.zero(), f), summary.add, summary.merge)
      .cache()
    val slices = summaries.keys.map(_._2)
    val rows = if (slices.isEmpty()) featureJoin.target.sparkContext.emptyRDD[Feature] else {
      val (first, last) = (slices.min, slices.max)
      featureJoin.targets.flatMap { case (id, t) => (first to last).map(k => ((id, k), t)) }
        .leftOuterJoin(summaries)
        .map { case ((_, k), (t, accumulators)) =>
          val (start, end) = TimeSlices.slice(cycle, k)
          Feature(t.attributes ++ accumulators.map(summary.values).getOrElse(empty), t.geometry, Interval(Instant(start), Instant(end)))
        }
    }
    val schema = featureJoin.target.featureSchema
    val outSchema = schema.copy(attributes = schema.attributes ++ summary.attributes,
      time = Some(TimeInfo(TimeType.Interval, schema.time.flatMap(_.timeReference))))
    FeatureRDD(featureJoin.target.gaContext, rows, outSchema)
  }
}
