/*
 * Callback contract for dataset discovery and per-dataset processing, with a no-op listener and
 * the event objects passed before and after each dataset.
 */
package com.esri.arcgis.gae.ags.datastore.manifest.gen

import com.esri.arcgis.gae.ags.datastore.manifest.gen.GenerateListener.{BeforeProcessDatasetEvent, AfterProcessDatasetEvent}

import scala.util.Try

object GenerateListener {

  /**
   * Every callback does nothing, so this can stand in where no listener is wanted.
   */
  object EmptyListener extends GenerateListener {
    def onDiscoveredDatasets(datasets: Seq[String]): Unit = {}
    def onBeforeProcessDataset(event: BeforeProcessDatasetEvent): Unit = {}
    def onAfterProcessDataset(event: AfterProcessDatasetEvent): Unit = {}
  }

  /**
   * skip is a mutable var that defaults to false, so a listener can set it on the event it
   * receives.
   */
  case class BeforeProcessDatasetEvent(dataset:String, var skip:Boolean = false)

  /**
   * result holds either a Success with the DatasetGenerateResult or a Failure with its exception.
   */
  case class AfterProcessDatasetEvent(dataset:String, result:Try[DatasetGenerateResult])

}

trait GenerateListener {
  def onDiscoveredDatasets(datasets: Seq[String]): Unit
  def onBeforeProcessDataset(event: BeforeProcessDatasetEvent): Unit
  def onAfterProcessDataset(event: AfterProcessDatasetEvent): Unit
}
