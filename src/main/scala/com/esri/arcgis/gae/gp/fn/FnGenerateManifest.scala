/*
 * Builds a manifest for a data store item, writes it as pretty JSON to the scratch folder and can
 * also save it back onto the item. execute reads the action and calls generateManifest, with
 * overwrite true for GenerateOverwrite and false for GenerateUpdate. generateManifest loads the
 * data store and builds a skip list from the item's current manifest. It then runs ManifestManager
 * with a listener that decides per dataset whether to skip it and counts the outcomes. The
 * listener's callbacks change local counters and updatedList, which are read only after
 * manager.generateManifest returns.
 */
package com.esri.arcgis.gae.gp.fn

import java.io.File
import java.nio.charset.StandardCharsets

import com.esri.arcgis.gae.ags.DataItemLocator
import com.esri.arcgis.gae.ags.datastore.manifest.ManifestDataStoreFactory
import com.esri.arcgis.gae.ags.datastore.manifest.gen.GenerateListener.{AfterProcessDatasetEvent, BeforeProcessDatasetEvent}
import com.esri.arcgis.gae.ags.datastore.manifest.gen.{GenerateListener, ManifestHelper, ManifestHints, ManifestManager}
import com.esri.arcgis.gae.gp.ClientMessages
import com.esri.arcgis.gae.l10n.LocalizableLogger
import org.apache.commons.io.FileUtils
import org.json4s.Formats
import org.json4s.jackson.Serialization

import scala.util.{Failure, Success}

/**
 * GenerateManifest GP function.
 */
object FnGenerateManifest extends GAFunction {

  private lazy val log = LocalizableLogger.forClass[FnGenerateManifest.type]
  /**
   * Implicit formats that every Serialization.writePretty call below uses, for both the manifest
   * and the result info map.
   */
  private implicit lazy val formats: Formats = ManifestHelper.manifestDefaultFormats

  val name = "GenerateManifest"
  val description = "Generate Manifest"
  val category = "Data Management"

  sealed trait Action extends ParamEnumeration
  object Action extends ParamEnumeration.Companion[Action] {
    case object GenerateOverwrite extends Action
    case object GenerateUpdate extends Action
    def values: Seq[Action] = Seq(GenerateOverwrite, GenerateUpdate)
  }

  object params {
    val action = InputParam[Action]("action", "Action", required = true).withDefault(Action.GenerateUpdate)
    val dataStoreItemId = InputParam[String]("dataStoreItemId", "Data Item ID", required = true)
    val updateDataItem = InputParam[Boolean]("updateDataItem", "Update Data Item").withDefault(false)
    val outFile = OutputParam[File]("manifest", "Manifest File")
    val outInfo = OutputParam[String]("resultInfo", "Result Info")
  }

  val sampleSize = 50

  /**
   * Order in which the parameters are exposed; the two outputs come last.
   */
  override val parameters = Seq(params.action, params.dataStoreItemId, params.updateDataItem, params.outInfo, params.outFile)

  override def execute(implicit ctx: GAFunctionContext, args: GAFunctionArgs): Unit = {
    import FnGenerateManifest.Action._
    // Required action parameter determines which of the following paths to take
    args.required(params.action) match {
      case GenerateOverwrite =>
        log.debug("Generating manifest (overwrite=true)")
        generateManifest(ctx, args, overwrite = true)
      case GenerateUpdate =>
        log.debug("Generating manifest (overwrite=false)")
        generateManifest(ctx, args, overwrite = false)
    }
  }

  private def generateManifest(implicit ctx: GAFunctionContext, args: GAFunctionArgs, overwrite: Boolean): Unit = {
    val webgis = ctx.webgisContext
    val server = webgis.self
    val locator = DataItemLocator.id(args.required(params.dataStoreItemId))
    // Loading the data store can fail; the Failure branch at the end rethrows it unchanged.
    ManifestDataStoreFactory.loadDataStore(locator)(server, ctx.gaContext) match {
      case Success(dataStore) =>
        val manager = new ManifestManager(dataStore)
        // if update mode then use discovered datasets minus the datasets currently in the manifest
        // if overwrite mode then do not skip any datasets
        val currentManifest = server.dataspace.getItemManifest(locator)
        val currentManifestDatasets = currentManifest.map(x => new ManifestHelper(x).listDatasetNames())
        // In overwrite mode the skip list is empty. In update mode it holds the current manifest's
        // dataset names, or is empty if the item has no manifest, e.g. a manifest with A and B
        // gives Seq(A, B).
        val skipList: Seq[String] = if (overwrite) Seq.empty else currentManifestDatasets.getOrElse(Seq.empty)
        if (skipList.nonEmpty) {
          log.debug(s"Found ${skipList.size} datasets in current manifest that will be not be updated")
        }

        var skipped = 0
        var generated = 0
        var failed = 0

        val hints = server.dataspace.getItemManifestHints(locator).getOrElse(ManifestHints.empty)
        // Hints naming datasets that are not discovered only raise warnings. For example, hints
        // for X and Y with discovered Y and Z warn about X.
        val unusedHints = hints.keySet -- dataStore.discoverDatasets()
        unusedHints.foreach(ds => ctx.warn(ClientMessages.HINT_DATASET_NOT_FOUND(ds)))

        val updatedList = collection.mutable.ListBuffer[String]()

        val listener = new GenerateListener {
          override def onDiscoveredDatasets(datasets: Seq[String]): Unit = {
            log.debug(s"Discovered ${datasets.size} candidate datasets")
          }
          override def onBeforeProcessDataset(event: BeforeProcessDatasetEvent): Unit = {
            // A skip-listed dataset is still regenerated when the hints name it; only datasets
            // without hints are marked skip and counted.
            if (skipList.contains(event.dataset)) {
              if (hints.keySet.contains(event.dataset)) {
                log.debug(s"Updating existing dataset '${event.dataset}' since it is called out in the hints")
              } else {
                log.debug(s"Skipping existing dataset '${event.dataset}'")
                event.skip = true
                skipped += 1
              }
            }
          }
          // Only successful datasets go into updatedList, so a failed dataset keeps its old
          // manifest entry in the update-mode merge.
          override def onAfterProcessDataset(event: AfterProcessDatasetEvent): Unit = {
            event.result match {
              case Success(result) =>
                val fieldCount = result.dataset.schema.fields.size
                updatedList += event.dataset
                log.debug(s"Processed ${event.dataset}")
                generated += 1
              case Failure(e) =>
                log.debug(s"Failed for dataset ${event.dataset}: $e}")
                e.printStackTrace()
                failed += 1
            }
          }
        }
        manager.generateManifest(listener, hints) match {
          case Success(generateResult) =>
            val jsonPath = Seq(ctx.scratchFolder, "manifest.json").mkString(File.separator)
            val manifest = currentManifest match {
              // Update mode merges the new result with each old dataset entry that was not
              // regenerated. With old A, B, C and only B regenerated, A and C are carried over
              // from the old manifest.
              case Some(mf) if !overwrite =>
                val helper = new ManifestHelper(mf)
                generateResult.toJValueCombined(helper.listDatasetNames().filter(!updatedList.contains(_)).flatMap(helper.getDataset))
              case _ => generateResult.toJValue
            }
            val json = Serialization.writePretty(manifest)
            val file = new File(jsonPath)
            FileUtils.write(file, json, StandardCharsets.UTF_8)
            args.update(params.outFile, file)

            // updateDataItem is optional and false if absent; the manifest file output is set
            // before this step either way.
            if (args(params.updateDataItem).getOrElse(false)) {
              ctx.info("Updating data item manifest")
              try {
                server.dataspace.setItemManifest(locator, manifest)
              } catch {
                // A failed save only produces a warning, so the function still reports the file
                // and the counts.
                case e: Throwable => ctx.warn(s"Failed to set data item manifest: ${e.getMessage}")
              }
            }

            // The counts come from the listener: skipped, succeeded (generated) and failed. They
            // are returned as a pretty JSON string under generateResult.
            val resultInfo = Map("generateResult" -> Map("skipped" -> skipped, "succeeded" -> generated, "failed" -> failed))
            args.update(params.outInfo, Serialization.writePretty(resultInfo))

          // A generation failure is rethrown, so neither output parameter is set.
          case Failure(e) => throw e
        }
      case Failure(e) => throw e
    }
  }

}
