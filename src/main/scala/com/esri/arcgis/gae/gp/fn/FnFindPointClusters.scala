/*
 * Groups input point features into density-based clusters with DBSCAN and publishes the labelled
 * points as the function's output. The parameter fields declare the inputs and the output, and
 * `execute` reads them through `args`. It runs only when the input has a projected spatial
 * reference, converting the search distance into that reference's units. A Spark long accumulator
 * gathers the noise count during clustering, and that count is reported only in the completion
 * callback.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.gp.ClientMessages._
import com.esri.arcgis.gae.gp.renderer.ClusteringRenderer
import com.esri.arcgis.gae.gp.result.ExtendedProperties
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.st.bins.PaddingXY
import com.esri.arcgis.st.geometry._
import com.esri.arcgis.st.spark.cluster.ClusterDBSCAN

object FnFindPointClusters extends GAFunction {

  val name = "FindPointClusters"
  val description = "Find Point Clusters"
  val category = "Analysis"

  sealed trait ClusteringMethod extends ParamEnumeration

  object ClusteringMethod extends ParamEnumeration.Companion[ClusteringMethod] {
    case object DBSCAN extends ClusteringMethod
    def values: Seq[ClusteringMethod] = Seq(DBSCAN)
  }

  val pInFeatures = InputParam[FeatureRDD]("inputLayer", "Input Points", required = true).domainGeometryTypes(GeometryType.Point)
  val pCluMethod = InputParam[ClusteringMethod]("clusterMethod", "Clustering Method", required = true).withDefault(ClusteringMethod.DBSCAN)
  val pMinPoints = InputParam[Int]("minFeaturesCluster", "Minimum Points to Seed Cluster", required = true)
  val pRadius = InputParam[Distance]("searchDistance", "Search Distance", required = true).domainSearchDistance("searchDistance")
  val pOutputFeatures = OutputParam[FeatureRDD]("output", "Output Features")

  val parameters: Seq[Param[_]] = Seq(pInFeatures, pCluMethod, pMinPoints, pRadius, pOutputFeatures)

  def execute(implicit ctx: GAFunctionContext, args: GAFunctionArgs): Unit = {
    val radius = args.required(pRadius)
    val features = args.required(pInFeatures)
    // A missing spatial reference makes `exists` false, so it fails like a geographic one and
    // reaches the `DATASET_NOT_PROJECTED` throw.
    if (features.featureSchema.sref.exists(_.isProjected)) {
      val cluMethod = args(pCluMethod).getOrElse(ClusteringMethod.DBSCAN)
      val radiusDouble = radius.convertTo(features.featureSchema.sref)
      // An absent value falls back to 1000; an explicit 1 or 0 is rejected on the next line.
      val minPts = args(pMinPoints).getOrElse(1000)
      if (minPts < 2) throw TOO_FEW_MIN_POINTS(pMinPoints.name).asException
      // The padding spans the search radius in map units, so neighbours within the search distance
      // are reached.
      val padding = PaddingXY.planar(radiusDouble)
      val noiseCounter = features.sparkContext.longAccumulator
      val (resultFeatures, numClusters) = ClusterDBSCAN.assignColorId(features, minPts, padding, Some(noiseCounter))
      // Report the cluster and noise counts once the job has completed
      ctx.onComplete {
        // Zero clusters means every point was classified as noise, hence a warning rather than
        // info.
        if (numClusters == 0) ctx.warn(NOISE_ONLY) else ctx.info(NUMBER_OF_CLUSTERS(numClusters))
        ctx.info(NOISE_FEATURES(noiseCounter.value))
      }
      val drawingInfo = ClusteringRenderer.getDrawingInfo
      val extendedProperties = ExtendedProperties(drawingInfo = drawingInfo)
      // The clustered result is rewrapped as a `FeatureRDD` carrying the clustering renderer
      // before being stored as output.
      args.update(pOutputFeatures, extendedProperties.applyTo(FeatureRDD.fromFeatureSchemaRDD(resultFeatures)))
    } else throw DATASET_NOT_PROJECTED(pInFeatures.name).asException
  }

}
