package com.esri.arcgis.gae.ags.datastore.manifest.gen

import com.esri.arcgis.gae.ags.datastore.manifest.ManifestDataset
import org.json4s.JsonDSL._
import org.json4s.{Extraction, JValue}

import scala.util.Try

/**
 * The results of one manifest generation, one per processed dataset; failed datasets are left
 * out of the manifest.
 */
case class DataStoreGenerateResult(datasetResults: Seq[Try[DatasetGenerateResult]]) {

  def toJValue: JValue = toJValueCombined(Seq.empty)

  /**
   * The manifest with the given datasets first and this run's generated datasets after them.
   */
  def toJValueCombined(existing: Seq[ManifestDataset]): JValue = {
    implicit val formats = ManifestHelper.manifestDefaultFormats
    ("datasets" -> (existing.map(Extraction.decompose) ++ datasetResults.flatMap(_.toOption).map(_.toJValue)))
  }
}
