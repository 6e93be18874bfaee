package com.esri.arcgis.gae.gp.result

import com.esri.arcgis.gae.UserMessages
import com.esri.arcgis.gae.ags.datastore.managed.ManagedDataStore
import com.esri.arcgis.gae.gp.{CleanupManager, ClientMessages}
import com.esri.arcgis.gae.io.util.SchemaRules
import com.esri.arcgis.gae.l10n.LocalizableLogger
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.st.geometry.{Envelope2D, Geometry, OperatorProject}

import scala.util.{Failure, Success}

object GPResultUtil {

  private val log = LocalizableLogger.forClass[GPResultUtil.type]

  /**
    * If we need to rename fields, do it here.
    * @param features Features to check.
    * @param schemaRules Schema rules for the underlying data store.
    * @return Features with valid schema for storage. New RDD only if field names were changed.
    */
  def ensureSchemaIsValidForStorage(features: FeatureRDD, schemaRules: SchemaRules): FeatureRDD = {
    // Success returns the same RDD instance, so no new RDD or metadata copy is made when names
    // already comply.
    schemaRules.validateFieldNames(features.featureSchema.attributeNames) match {
      case Success(_) => features
      case Failure(_) =>
        val newSchema = schemaRules.rewriteSchema(features.metadata.schema)
        log.debug {
          // zip pairs old and new fields by position, so the log relies on rewriteSchema keeping
          // field order and count.
          val changed = features.metadata.schema.zip(newSchema).collect {
            case (oldField, newField) if oldField.name != newField.name =>
              s"'${oldField.name}' -> '${newField.name}'"
          }.mkString(", ")
          s"Rewriting field names to match data store naming rules ($changed)"
        }
        FeatureRDD(features, features.metadata.copy(schema = newSchema))
    }
  }

  /**
    * Finds a unique dataset name in the given data store.
    * @param dataStore Managed data store.
    * @param targetName Target (desired) dataset name.
    * @return Resolved dataset name.
    */
  def findUniqueDatasetName(dataStore: ManagedDataStore, targetName: String): String = {
    val schemaRules = dataStore.schemaRules
    var datasetName = targetName
    if (dataStore.exists(datasetName)) {
      var stillExists = true
      var increment = 1
      while(stillExists) {
        // Each candidate is built from the original targetName with increments 1, 2, 3 in turn, so
        // suffixes never stack on a previous candidate.
        datasetName = schemaRules.rewriteDatasetName(targetName, Some(increment))
        stillExists = dataStore.exists(datasetName)
        increment += 1
      }
      log.debug(s"Target dataset name '$targetName' already exists in dataset,"
        + s" next available name is '$datasetName'")
    }
    datasetName
  }

  /**
    * Clips features to the spatial reference.
    * @param features Features.
    * @param messages GP server messages.
    * @param cleanup Job cleanup manager.
    * @return New RDD with possibly modified geometries.
    */
  def ensureValidForSpatialReference(features: FeatureRDD, messages: UserMessages, cleanup: CleanupManager): FeatureRDD = {
    features.featureSchema.sref match {
      case None => features  //nothing to do
      case Some(sref) =>
        val doFold = sref.isPannable
        val pannableExtent =
          // Null only when not folding; the fold branch is the sole reader.
          if (!doFold) null
          else sref.getPannableExtent
        val clippedCount = features.sparkContext.longAccumulator
        val clipped = features.mapPartitions { partitionFeatures =>
          // Reused as the output of queryEnvelope2D for every feature; built inside the partition
          // so tasks never share it.
          val cachedFeatureExtent = Envelope2D()  //per partition
          val projectLocal = OperatorProject.local
          partitionFeatures.map { feature =>
            if (Geometry.isNullOrEmpty(feature.geometry)) feature
            else if (!doFold) { //cut at horizon
              val clipped = projectLocal.clipToSpatialReference(
                feature.geometry, sref, null, OperatorProject.DomainClipOptions.clipWithHorizon)
              // A different instance from clipToSpatialReference is counted as a clip.
              if (feature.geometry ne clipped) {
                clippedCount.add(1L)
              }
              feature.withGeometry(clipped)
            } else {  //fold and then cut at pannable bounds
              feature.geometry.queryEnvelope2D(cachedFeatureExtent)
              if (pannableExtent.contains(cachedFeatureExtent)) feature
              else {
                // Only overflow past the top or bottom is reported; extents beyond the sides are
                // folded, not counted.
                if (cachedFeatureExtent.ymax > pannableExtent.ymax || cachedFeatureExtent.ymin < pannableExtent.ymin) {
                  clippedCount.add(1L)
                }
                val foldedAndClipped = projectLocal.clipToSpatialReference(
                  feature.geometry, sref, null, OperatorProject.DomainClipOptions.foldAndClipWithHorizon)
                feature.withGeometry(foldedAndClipped)
              }
            }
          }
        }
        // The map is lazy, so the count is read only once the job succeeds; it is only tested
        // against zero, so a retried task counting twice changes nothing.
        cleanup.onSuccess {
          if (clippedCount.value > 0L) {
            messages.warn(ClientMessages.CLIPPED_TO_SPATIAL_REFERENCE)
          }
        }
        features.applyMetadata(clipped)
    }
  }

  /**
    * Updates the data type keyword for a portal item.
    * @param typeKeywords Existing type keywords.
    * @param newType New data type, one of 'Table', 'SingleLayer', or 'MultiLayer'.
    * @return Keywords with new data type keyword.
    */
  def updateItemDataTypeKeyword(typeKeywords: Option[Seq[String]], newType: String): Seq[String] =
    if (Seq("Table", "SingleLayer", "MultiLayer").contains(newType)) {
      typeKeywords match {
        case Some(keywords) =>
          // A case-insensitive match keeps the keywords untouched, e.g. Seq("table") with "Table"
          // stays Seq("table"). Otherwise any other data type keyword is removed and newType is
          // appended.
          if (keywords.exists(_.equalsIgnoreCase(newType))) keywords else {
            keywords.filterNot(kw => Seq("Table", "SingleLayer", "MultiLayer").exists(_.equalsIgnoreCase(kw))) :+ newType
          }
        case None => Seq(newType)
      }
    } else {
      throw new IllegalArgumentException(s"Not a supported data type keyword $newType")
    }
}
