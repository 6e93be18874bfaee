/*
 * Defines a testing function that turns an input dataset into a description string: execute passes
 * the required input and the current user messages to DescribeDatasetHelper and stores the
 * returned string as the only output.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.UserMessages
import com.esri.arcgis.gae.gp.util.DescribeDatasetHelper
import com.esri.arcgis.gae.rdd.FeatureRDD

object FnDescribeDataset extends GAFunction {
  val name        = "DescribeDataset"
  val description = "Describes a datastore or feature service dataset"
  val category    = "Testing"

  val pInDataset  = InputParam[FeatureRDD]("inputLayer", "Input Dataset", true)
  val pOutJson    = OutputParam[String]("output", "Output JSON")

  val parameters = Seq(
    pInDataset,
    pOutJson
  )

  def execute(implicit ctx:GAFunctionContext, args: GAFunctionArgs): Unit = {
    args.update(pOutJson, DescribeDatasetHelper.describeDataset(args.required(pInDataset), UserMessages.get))
  }
}
