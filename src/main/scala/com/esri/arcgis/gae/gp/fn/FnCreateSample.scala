/*
 * Defines a function that returns a random subset of an input feature set: execute reads both
 * required arguments, samples the features, and writes the sample to the output parameter.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.rdd.FeatureRDD

object FnCreateSample extends GAFunction {
  val name        = "CreateSample"
  val description = "Create Sample"
  val category    = "Analysis"

  val pInputFeatures   = InputParam[FeatureRDD]("inputLayer", "Input Features", true)
  val pSampleFraction  = InputParam[Double]("sampleFraction", "Sample Fraction", true)
  val pOutputFeatures  = OutputParam[FeatureRDD]("outputLayer", "Output Features")

  override val parameters = Seq(
    pInputFeatures,
    pSampleFraction,
    pOutputFeatures
  )

  override def execute(implicit ctx: GAFunctionContext, args: GAFunctionArgs) {
    val features = args.required(pInputFeatures)
    val fraction = args.required(pSampleFraction)
    // The false flag samples without replacement, so a fraction of 0.1 keeps each row with
    // probability 0.1.
    args.update(pOutputFeatures, features.applyMetadata(features.sample(false, fraction)))
  }
}
