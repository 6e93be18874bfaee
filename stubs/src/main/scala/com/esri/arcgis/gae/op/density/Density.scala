// Stand-in for the analytics engine's density operators (com.esri.arcgis.gae.op.density).
package com.esri.arcgis.gae.op.density

import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.st.bins.mesh.{MeshNeighborhood, UniformMesh}
import com.esri.arcgis.st.geometry.Distance
import com.esri.arcgis.st.spark.density.DensityMesh
import com.esri.arcgis.st.stats.SummaryStatistic
import com.esri.arcgis.st.time.TimeCycle

/**
  * Uniform density: for each cell of `mesh` (and time step of `timeStep`), each statistic of the
  * features within the cells of `neighborhood` around it, divided by the neighborhood's area in
  * `areaUnit` (an Esri area unit code; the spatial reference's unit when None).
  */
object PointDensity {
  def apply(features: FeatureRDD, mesh: UniformMesh, timeStep: Option[TimeCycle], neighborhood: MeshNeighborhood,
            statistics: Seq[SummaryStatistic], areaUnit: Option[Int]): FeatureRDD =
    throw new UnsupportedOperationException("not done yet: PointDensity")
}

/**
  * Kernel density: for each cell of `mesh` (and time step), each statistic of the features within
  * `radius`, weighted by a kernel of the distance, per area in `areaUnit`.
  */
object KernelDensity {
  def apply(features: FeatureRDD, mesh: DensityMesh, timeStep: Option[TimeCycle], radius: Distance,
            statistics: Seq[SummaryStatistic], areaUnit: Option[Int]): FeatureRDD =
    throw new UnsupportedOperationException("not done yet: KernelDensity")
}
