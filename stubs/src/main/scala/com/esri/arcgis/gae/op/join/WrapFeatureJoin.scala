// Stand-in for the analytics engine's feature join on Spark (com.esri.arcgis.gae.op.join).
package com.esri.arcgis.gae.op.join

import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.st.spark.join.FeatureRelationship
import com.esri.arcgis.st.stats.SummaryStatistic
import com.esri.arcgis.st.time.TimeCycle

/** The pairs of a target feature and a join feature for which `relationship` holds. */
class WrapFeatureJoin(val target: FeatureRDD, val join: FeatureRDD, val relationship: FeatureRelationship) {

  /** One row per target feature with the count and `statistics` of its matching join features. */
  def summarize(statistics: Seq[SummaryStatistic]): FeatureRDD =
    throw new UnsupportedOperationException("not done yet: WrapFeatureJoin.summarize")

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

  /** One row per match: the target's attributes then the join feature's, with the target's geometry. */
  def toFeatureRDD(): FeatureRDD =
    throw new UnsupportedOperationException("not done yet: GroupedFeatureJoin.toFeatureRDD")
}

/** The matches of a join grouped by target feature and time step. */
class PanelizedFeatureJoin(val grouped: GroupedFeatureJoin, val timeCycle: TimeCycle) {

  /** One row per target feature and time step with the count and `statistics` of its matches. */
  def summarize(statistics: Seq[SummaryStatistic]): FeatureRDD =
    throw new UnsupportedOperationException("not done yet: PanelizedFeatureJoin.summarize")
}
