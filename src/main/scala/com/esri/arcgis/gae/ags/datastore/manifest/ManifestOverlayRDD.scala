/*
 * Wraps a parent FeatureRDD and rebuilds each feature's geometry, time or both from its own
 * attributes, using whichever optional extractors were supplied. Partitions and count hints come
 * straight from the parent, because the overlay maps one feature to exactly one feature. compute
 * reaches the parent's data through firstParent.
 */
package com.esri.arcgis.gae.ags.datastore.manifest

import com.esri.arcgis.gae.Feature
import com.esri.arcgis.gae.rdd.{FeatureMetadata, FeatureRDD}
import com.esri.arcgis.st.AttributeExtractor
import com.esri.arcgis.st.geometry.Geometry
import com.esri.arcgis.st.time.Time
import org.apache.spark.{Partition, TaskContext}

import scala.annotation.meta.param

class ManifestOverlayRDD(@(transient @param) private val prev: FeatureRDD,
                         @(transient @param) val metadata: FeatureMetadata,
                         geometryExtractor: Option[AttributeExtractor[Geometry]],
                         timeExtractor: Option[AttributeExtractor[Time]])
  extends FeatureRDD(prev.gaContext, prev) {

  /**
   * Each input feature yields exactly one output feature, so the parent's exact count still holds.
   */
  override def fastCount: Option[Long] = prev.fastCount

  override def estimateCount: Option[Long] = prev.estimateCount

  /**
   * Uses the parent's partitions unchanged, so output partition i is computed from parent
   * partition i.
   */
  override protected def getPartitions: Array[Partition] = firstParent[Feature].partitions

  /**
   * Matches the extractor pair once per partition rather than per feature. Only a field whose
   * extractor is present is rebuilt, and with neither extractor the parent's iterator is returned
   * as it is.
   */
  override def compute(split: Partition, context: TaskContext): Iterator[Feature] = (geometryExtractor, timeExtractor) match {
    case (Some(ge), Some(te)) =>
      firstParent[Feature].compute(split, context).map { f =>
        f.copyFeature(geometry = ge.extractOrNull(f), time = te.extractOrNull(f))
      }
    case (Some(ge), None) =>
      firstParent[Feature].compute(split, context).map { f =>
        f.copyFeature(geometry = ge.extractOrNull(f))
      }
    case (None, Some(te)) =>
      firstParent[Feature].compute(split, context).map { f =>
        f.copyFeature(time = te.extractOrNull(f))
      }
    case _ => firstParent[Feature].compute(split, context)
  }
}
