/*
 * Builds manifests for a data store: the store lists its datasets, and each one the listener does
 * not skip gets its schema, geometry and time described. The listener hears of the discovered
 * list, then before and after each dataset. Each dataset's outcome is kept as its own Try, so one
 * failing dataset does not stop the rest.
 */
package com.esri.arcgis.gae.ags.datastore.manifest.gen

import com.esri.arcgis.gae.ags.datastore.manifest._
import com.esri.arcgis.gae.ags.datastore.manifest.gen.GenerateListener.{AfterProcessDatasetEvent, BeforeProcessDatasetEvent, EmptyListener}
import com.esri.arcgis.gae.l10n.LocalizableLogger
import org.json4s.jackson.JsonMethods

import scala.collection.mutable.ListBuffer
import scala.util.{Failure, Success, Try}

class ManifestManager(dataStore: ManifestDataStore) {

  private val log = LocalizableLogger.forClass[ManifestManager]

  /**
   * The whole call fails only if discovery or a listener call throws; hints are looked up by
   * dataset name, and a dataset with no entry gets an empty map.
   */
  def generateManifest(listener: GenerateListener = EmptyListener,
                       hints: Map[String, Map[String, String]] = Map.empty): Try[DataStoreGenerateResult] = Try {
    val datasets = dataStore.discoverDatasets()
    listener.onDiscoveredDatasets(datasets)
    val datasetResults = ListBuffer.empty[Try[DatasetGenerateResult]]
    for (dataset <- datasets) {
      val event = BeforeProcessDatasetEvent(dataset)
      listener.onBeforeProcessDataset(event)
      // The skip flag is read after onBeforeProcessDataset returns, so the listener decides;
      // skipped datasets leave no entry in the result.
      if (event.skip) {
        log.debug(s"Skipping $dataset")
      } else {
        val datasetResult = generateManifestDataset(dataset, hints.getOrElse(dataset, Map.empty))
        datasetResults += datasetResult
        listener.onAfterProcessDataset(AfterProcessDatasetEvent(dataset, datasetResult))
      }
    }
    DataStoreGenerateResult(datasetResults)
  }

  def generateManifestDataset(datasetName: String, datasetHints: Map[String, String] = Map.empty): Try[DatasetGenerateResult] = Try {
    log.debug(s"Generating manifest for $datasetName")
    if (datasetHints.nonEmpty) {
      log.debug(s"Manifest hints = $datasetHints")
    }

    // retrieve source schema
    val metadata = dataStore.discoverDatasetMetadata(datasetName, datasetHints) match {
      case Success(x) => x
      case Failure(e) => throw new GenerateDatasetManifestException(datasetName, "Failed discover dataset schema from data store", e)
    }
    // Only a FeatureRDD is accepted; any other successful load becomes a failure naming its type.
    val rdd = dataStore.loadDataset(datasetName, metadata) match {
      case Success(rdd: com.esri.arcgis.gae.rdd.FeatureRDD) => rdd
      case Success(x) => throw new GenerateDatasetManifestException(datasetName, s"Unsupported dataset type: $x")
      case Failure(e) => throw new GenerateDatasetManifestException(datasetName, s"Failed to load dataset: $e", e)
    }

    // retrieve sample to aid discovery
    val sampleSize = 50
    val sample = Try {
      // Attributes of at most 50 features are cloned and used only as input to geometry and time
      // discovery.
      rdd.take(sampleSize).map(_.cloneAttributes())
    } match {
      case Success(x) => x
      case Failure(e) => throw new GenerateDatasetManifestException(datasetName, s"Failed to get dataset sample: $e", e)
    }

    // Metadata from the store wins; sample-based discovery runs only when the store reports no
    // geometry, and likewise for time below.
    val geometry: Option[ManifestGeometry] = metadata.geometryInfo.map { x =>
      ManifestGeometry(x.geometryType, x.reference)
    }.orElse {
      SpecFieldDiscoveryUtil.discoverGeometry(rdd.metadata.schema, sample)
    }

    val time: Option[ManifestTime] = metadata.timeInfo.map { x =>
      ManifestTime(x.timeType, x.reference)
    }.orElse {
      SpecFieldDiscoveryUtil.discoverTime(rdd.metadata.schema, sample)
    }

    // Format properties are parsed as JSON here, so malformed text fails this dataset's result.
    val generatedDataset = ManifestDataset(datasetName, metadata.formatProperties.map(JsonMethods.parse(_)),
      ManifestDatasetSchema(metadata.fields.map(_.toManifestField)), geometry, time)
    DatasetGenerateResult(generatedDataset)
  }

}
