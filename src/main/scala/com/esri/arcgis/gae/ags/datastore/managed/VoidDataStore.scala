/*
 * A managed data store type that persists nothing. Existence checks report false, and deletes
 * succeed with the given name. Its writer makes one mapPartitions pass over the feature RDD,
 * feeding each feature to a write-result builder and a schema validator. The collected
 * per-partition pairs are merged, validation errors are logged at debug level, and the merged
 * write result is returned. The companion factory registers it under the "void" type string.
 */
package com.esri.arcgis.gae.ags.datastore.managed

import com.esri.arcgis.gae.ags.{Cryptographer, DataItem}
import com.esri.arcgis.gae.gp.result.LayerDefinitionBuilder
import com.esri.arcgis.gae.io.datastore.DataStoreWriterInfo
import com.esri.arcgis.gae.io.util.{IdentRule, SchemaRules}
import com.esri.arcgis.gae.l10n.LocalizableLogger
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.gae.util.FeatureSchemaValidator.{PartialResult, ValidationResult}

import scala.util.{Success, Try}

/**
  * Data store that keeps nothing: calls are logged and writes only count and validate features.
  */
class VoidDataStore extends ManagedDataStore {
  import com.esri.arcgis.gae.ags.datastore.managed.ManagedDataStore.Type

  private val log = LocalizableLogger.forClass[VoidDataStore]

  /**
   * This always returns false, so callers never find an existing dataset in this store.
   */
  override def exists(datasetName: String): Boolean = {
    log.debug(s"Ignored call to exists('$datasetName')")
    false
  }

  override def dataStoreType: Type =
    Type.Void

  /**
   * Nothing is removed, and the result is always a Success carrying the unchanged name.
   */
  override def delete(datasetName: String): Try[String] = {
    log.debug(s"Ignored call to delete('$datasetName')")
    Success(datasetName)
  }

  override def schemaRules: SchemaRules =
    SchemaRules(IdentRule(), IdentRule())

  /**
   * No layer definition is offered for output that is never stored.
   */
  override def layerDefinitionBuilder: Option[LayerDefinitionBuilder] =
    None

  override def createWriter(datasetName: String,
                            features: FeatureRDD,
                            append: Boolean,
                            dataStoreWriterInfo: Option[DataStoreWriterInfo] = None): Try[ManagedDataStoreWriter] =
    // Only logging and building the writer happen here; the feature pass runs each time writeOnce
    // is called.
    Try {
      log.debug(s"Append set to $append")
      new ManagedDataStoreWriter {
        def writeOnce(): Try[WriteResult] =
          Try {
            log.debug(s"Simulating write (${features.featureSchema.attributeNames.mkString(",")})")
            val featureSchema = features.featureSchema
            // Each partition yields exactly one (builder, validator) pair, so three partitions
            // give three pairs, which unzip splits into two sequences of three.
            features.mapPartitions { features =>
              // Accumulate write result and validation results
              val writeResultPartial = new WriteResult.PartialBuilder
              val validationPartial = new PartialResult(featureSchema)
              // Iterate over all features in partition
              features.foreach { feature =>
                writeResultPartial.writeSucceeded(feature)
                validationPartial.push(feature)
              }
              // Return result
              Seq((writeResultPartial, validationPartial)).iterator
            }
            .collect()
            .unzip match {
              case (writeResultPartials, validationPartials) =>
                // Validation errors are only logged and never fail the write; the merged counts
                // are returned regardless.
                val validationResult = ValidationResult.fromPartials(validationPartials)
                if (validationResult.errors.nonEmpty) {
                  log.debug("Found schema validation errors in result")
                  validationResult.errors.foreach { error =>
                    log.debug(s" - ${error._1.getFriendlyMessage(featureSchema, error._2)}")
                  }
                }
                WriteResult.build(writeResultPartials)
            }
          }
      }
    }
}

object VoidDataStore extends ManagedDataStoreFactory[VoidDataStore] {
  override def typeString: String =
    "void"

  override def fullName: String =
    "Void Data Store"

  /**
   * The data item and cryptographer are ignored, and each call makes a new store.
   */
  override def apply(dataItem: DataItem, cryptographer: Cryptographer): VoidDataStore =
    new VoidDataStore
}
