// Stand-in for the analytics engine's DBSCAN clustering (com.esri.arcgis.st.spark.cluster).
package com.esri.arcgis.st.spark.cluster

import com.esri.arcgis.st.bins.PaddingXY
import com.esri.arcgis.st.spark.FeatureSchemaRDD
import com.esri.arcgis.st.{Attribute, AttributeDataType}
import com.esri.core.{geometry => core}
import org.apache.spark.util.LongAccumulator

import scala.collection.mutable

/**
 * Planar DBSCAN clustering of point features.
 */
object ClusterDBSCAN {

  /** Number of colours of the clustering renderer (`COLOR_ID` 1 to 8). */
  val ColorCount = 8

  /**
   * Assigns each point its cluster, for the search radius of `padding` and at least `minPoints`
   * points (itself included) within the radius of a core point, counting noise points into
   * `noiseCount`. Neighbours are found on Spark in a grid of radius-sized cells; the clusters are
   * the connected core points (joined on the driver) and the border points next to them. The
   * result has the input's attributes plus `CLUSTER_ID` (1, 2, ... ; -1 for noise) and `COLOR_ID`
   * (1 to 8, so that clusters within the radius of each other differ where 8 colours allow; -1 for
   * noise). Points without geometry are noise.
   * @return the features with their cluster, and the number of clusters
   */
  def assignColorId(features: FeatureSchemaRDD,
                    minPoints: Int,
                    padding: PaddingXY,
                    noiseCount: Option[LongAccumulator]): (FeatureSchemaRDD, Int) = {
    val radius = padding.x
    if (!(radius > 0)) throw new IllegalArgumentException(s"The search distance must be positive: $radius")
    val schema = features.featureSchema
    val indexed = features.zipWithUniqueId().map(_.swap)
    val points = indexed.flatMap { case (id, f) => xy(f.geometry).map { case (x, y) => (id, x, y) } }

    // each point's neighbours within the radius, from its own and the 8 surrounding cells
    def cell(x: Double, y: Double): (Long, Long) = (math.floor(x / radius).toLong, math.floor(y / radius).toLong)
    val home = points.map { case p@(_, x, y) => (cell(x, y), p) }
    val near = points.flatMap { case p@(_, x, y) =>
      val (cx, cy) = cell(x, y)
      for (dx <- -1L to 1L; dy <- -1L to 1L) yield ((cx + dx, cy + dy), p)
    }
    val neighbours = home.cogroup(near).flatMap { case (_, (owners, all)) =>
      val candidates = all.toVector
      owners.map { case (id, x, y) =>
        (id, candidates.collect { case (other, ox, oy) if other != id && math.hypot(ox - x, oy - y) <= radius => other })
      }
    }.cache()
    try {
      val cores = neighbours.filter(_._2.size + 1 >= minPoints).keys.collect().toSet
      val coresB = features.sparkContext.broadcast(cores)

      // clusters: connected core points
      val edges = neighbours.flatMap { case (id, ns) =>
        if (coresB.value.contains(id)) ns.filter(n => n > id && coresB.value.contains(n)).map((id, _)) else Nil
      }.collect()
      val parent = mutable.HashMap[Long, Long]() ++ cores.map(c => c -> c)
      def find(a: Long): Long = { var r = a; while (parent(r) != r) r = parent(r); parent(a) = r; r }
      edges.foreach { case (a, b) => val (ra, rb) = (find(a), find(b)); if (ra != rb) parent(math.max(ra, rb)) = math.min(ra, rb) }
      val roots = cores.toSeq.map(find).distinct.sorted
      val clusterOfRoot = roots.zipWithIndex.map { case (r, i) => r -> (i + 1) }.toMap
      val clusterOfCore = cores.map(c => c -> clusterOfRoot(find(c))).toMap
      val coreClusterB = features.sparkContext.broadcast(clusterOfCore)

      // border points: the cluster of their first core neighbour (the lowest cluster number)
      val borders = neighbours.flatMap { case (id, ns) =>
        if (coreClusterB.value.contains(id)) None
        else {
          val clusters = ns.flatMap(coreClusterB.value.get)
          if (clusters.isEmpty) None else Some(id -> clusters.min)
        }
      }.collect().toMap
      val clusterOf = clusterOfCore ++ borders

      // colours: greedy, clusters whose extents come within the radius of each other differ
      val clusterExtents = points.flatMap { case (id, x, y) => clusterOf.get(id).map(c => (c, (x, y, x, y))) }
        .reduceByKey { case ((a, b, c, d), (e, f, g, h)) => (math.min(a, e), math.min(b, f), math.max(c, g), math.max(d, h)) }
        .collect().sortBy(_._1)
      val colors = mutable.HashMap[Int, Int]()
      clusterExtents.foreach { case (c, (xmin, ymin, xmax, ymax)) =>
        val used = clusterExtents.collect {
          case (o, (oxmin, oymin, oxmax, oymax)) if colors.contains(o) &&
            oxmin - radius <= xmax && xmin - radius <= oxmax && oymin - radius <= ymax && ymin - radius <= oymax => colors(o)
        }.toSet
        colors(c) = (1 to ColorCount).find(!used.contains(_)).getOrElse((c - 1) % ColorCount + 1)
      }

      val noise = indexed.count() - clusterOf.size
      noiseCount.foreach(_.add(noise))
      val assignmentB = features.sparkContext.broadcast(clusterOf)
      val colorB = features.sparkContext.broadcast(colors.toMap)
      val clusterName = schema.findUniqueName("CLUSTER_ID")
      val outSchema = schema.copy(attributes = schema.attributes ++ Seq(
        Attribute(clusterName, AttributeDataType.Int32),
        Attribute(schema.copy(attributes = schema.attributes :+ Attribute(clusterName, AttributeDataType.Int32))
          .findUniqueName("COLOR_ID"), AttributeDataType.Int32)))
      val result = indexed.map { case (id, f) =>
        val cluster = assignmentB.value.getOrElse(id, -1)
        val color = if (cluster < 0) -1 else colorB.value(cluster)
        f.withAttributesAppended(Array[Any](cluster, color))
      }
      (FeatureSchemaRDD(result, outSchema), roots.size)
    } finally neighbours.unpersist()
  }

  /** The coordinates of a point geometry; None for no or empty geometry. */
  private def xy(g: core.Geometry): Option[(Double, Double)] = g match {
    case p: core.Point if !p.isEmpty => Some((p.getX, p.getY))
    case _ => None
  }
}
