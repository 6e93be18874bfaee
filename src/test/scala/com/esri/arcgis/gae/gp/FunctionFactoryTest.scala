/*
 * Tests the GP host's command line. --list must print every tool of both toolboxes with its
 * parameters, a choice parameter must refuse a value it does not list, and an unknown tool must
 * end with a non-zero exit code.
 */
package com.esri.arcgis.gae.gp

import java.io.{ByteArrayOutputStream, PrintStream}

import com.esri.arcgis.host.GPServer
import org.junit.Assert._
import org.junit.Test

/**
 * The host loads both toolboxes' factories by class name and lists every tool with its GP
 * parameters.
 */
class FunctionFactoryTest {

  @Test def listsEveryToolOfBothToolboxesWithItsParameters(): Unit = {
    val out = new ByteArrayOutputStream
    // Autoflush is on, so all output is in the buffer before it is read; 0 is the expected exit
    // code.
    assertEquals(0, GPServer.run(Seq("--list"), new PrintStream(out, true, "UTF-8")))
    val lines = out.toString("UTF-8").split("\n").toSeq
    val tools = Seq("GenerateManifest", "ValidateDataStore", "AggregatePoints", "DescribeDataset", "JoinFeatures",
      "CreateBuffers", "CalculateDensity", "FindPointClusters", "ReconstructTracks", "CreateSpaceTimeCube",
      "CopyToDataStore", "SummarizeAttributes", "SummarizeWithin", "FindSimilarLocations", "FindHotSpots",
      "CalculateField", "DetectIncidents", "GeocodeLocations", "OverlayLayers", "BuildMultiVariableGrid", "AppendData")
    // Tools are listed indented by two spaces; the tool name is the assertion message, so a
    // failure names the missing tool.
    tools.foreach(tool => assertTrue(tool, lines.contains(s"  $tool")))
    // A tool's layer input, its output record set and the context string that every tool takes.
    val overlay = lines.dropWhile(_ != "  OverlayLayers").drop(1).takeWhile(_.startsWith("    "))
    assertEquals(Seq(
      "    inputLayer: GPFeatureRecordSetLayerType (input, required)",
      "    overlayLayer: GPFeatureRecordSetLayerType (input, required)",
      "    overlayType: GPStringType (input, required)",
      "    includeOverlaps: GPBooleanType (input, optional)",
      "    outputName: GPStringType (input, required)",
      "    output: GPRecordSetType (output, derived)",
      "    context: GPStringType (input, optional)"), overlay)
  }

  @Test def refusesAValueOutsideItsParametersChoices(): Unit = {
    val (code, lines) = GPRun.tools("AggregatePoints", "pointLayer" -> GPRun.file("points4.json"), "binType" -> "Triangle",
      "binSize" -> "1000", "binSizeUnit" -> "Meters", "outputName" -> "triangles")
    assertNotEquals(0, code)
    // The error is the only line printed, and it lists the allowed choices in order.
    assertEquals(Seq("ERROR java.lang.IllegalArgumentException: binType: Triangle is not one of Square, Hexagon"), lines)
  }

  @Test def failsOnAnUnknownTool(): Unit = {
    // Output is discarded; only the exit code is checked.
    assertNotEquals(0, GPServer.run(Seq("GeoAnalyticsTools", "NoSuchTool"), new PrintStream(new ByteArrayOutputStream)))
  }
}
