/*
 * Runs FindSimilarLocations against fixed reference and candidate files through find. ranked reads
 * the hosted output back through HostedLayer and splits its rows by SEARCH_TYPE. Tests check rank
 * order, the processInfo message and the renderer's class breaks. Failing runs are checked for
 * their ERROR lines.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.gp.GPRun._
import org.json4s._
import org.json4s.jackson.JsonMethods.parse
import org.junit.Assert._
import org.junit.Test

/** Candidates ranked by their similarity to reference features, read back from the hosted layer. */
class FindSimilarLocationsTest {

  private val name = "similar" + System.currentTimeMillis

  /**
   * The defaults come first and values are appended after them. A test that repeats a key, such as
   * analysisFields, therefore passes both pairs to tools. The suffix keeps each run's layer name
   * distinct.
   */
  private def find(suffix: String, values: (String, String)*): (Int, Seq[String]) =
    tools("FindSimilarLocations", Seq("inputLayer" -> file("similar-reference.json"),
      "searchLayer" -> file("similar-candidates.json"), "analysisFields" -> "pop,income", "numberOfResults" -> "3",
      "appendFields" -> "name", "outputName" -> (name + suffix)) ++ values: _*)

  /** (name, rank, label rank) of the candidates, by label rank, and the label ranks of the references. */
  private def ranked(lines: Seq[String], rankField: String): (Seq[(String, Long, Long)], Seq[Long]) = {
    val rows = HostedLayer.features(output(lines, "output")).map(_ \ "attributes")
    // Anything that is not a JSON integer becomes Long.MinValue. A missing rank therefore makes
    // the tuple comparison fail visibly instead of throwing.
    def long(v: JValue): Long = v match {
      case JInt(i) => i.toLong
      case _ => Long.MinValue
    }
    // Every row that is not a CANDIDATE counts as a reference. Candidates are sorted by LABELRANK,
    // the third tuple member.
    val (candidates, references) = rows.partition(r => (r \ "SEARCH_TYPE") == JString("CANDIDATE"))
    (candidates.map(r => ((r \ "name").values.toString, long(r \ rankField), long(r \ "LABELRANK"))).sortBy(_._3),
      references.map(r => long(r \ "LABELRANK")))
  }

  @Test def findsTheMostSimilarWithProcessInfoAndRenderer(): Unit = {
    val (code, lines) = find("m", "mostOrLeastSimilar" -> "MostSimilar")
    assertEquals(0, code)
    // The references carry LABELRANK 0, and the top three candidates have SIMRANK equal to
    // LABELRANK, 1 to 3.
    assertEquals((Seq(("c1", 1L, 1L), ("c3", 2L, 2L), ("c6", 3L, 3L)), Seq(0L, 0L)), ranked(lines, "SIMRANK"))
    // processInfo is a JSON array of strings, each itself JSON. A non-string element raises a
    // MatchError in this partial function.
    val items = parse(output(lines, "processInfo")).children.map { case JString(item) => parse(item) }
    assertTrue(items.exists(i => (i \ "message") == JString("Top 3 of 3 Most Similar Locations (Values)")))
    val renderer = HostedLayer.definition(output(lines, "output")) \ "drawingInfo" \ "renderer"
    assertEquals(JString("LABELRANK"), renderer \ "field")
    // Three results give four class breaks.
    assertEquals(4, (renderer \ "classBreakInfos").children.size)
  }

  @Test def splitsFewCandidatesIntoBothEndsByProfile(): Unit = {
    // Both sides with five results each cover all eight candidates. The expected list is their
    // order by label rank.
    val (code, lines) = find("b", "mostOrLeastSimilar" -> "Both", "matchMethod" -> "AttributeProfiles",
      "numberOfResults" -> "5")
    assertEquals(0, code)
    assertEquals(Seq("c8", "c6", "c2", "c5", "c1", "c7", "c3", "c4"), ranked(lines, "SIMRANK")._1.map(_._1))
  }

  @Test def drawsEachBandOfRanksUpToTheEndOfItsLabel(): Unit = {
    // 7 results make bands of about 1.4 ranks; a class break covers the values up to its max, so a
    // band labelled "a to b" ends at the greater of a and b, on the negative side as on the positive
    Seq("LeastSimilar", "Both").foreach { side =>
      val (code, lines) = find("r" + side.take(1), "mostOrLeastSimilar" -> side, "numberOfResults" -> "7")
      assertEquals(0, code)
      val breaks = (HostedLayer.definition(output(lines, "output")) \ "drawingInfo" \ "renderer" \ "classBreakInfos").children
      val bands = breaks.map(b => ((b \ "label").values.toString, (b \ "classMaxValue").values)).collect {
        // Only breaks whose label holds " to " and whose classMaxValue is a Double are kept. end
        // is the greater label end, so "-2.4 to -1" yields -1.
        case (label, max: Double) if label.contains(" to ") => (label, label.split(" to ").map(_.toDouble).max, max)
      }
      // One side gives five bands, and Both gives ten.
      assertEquals(side, if (side == "Both") 10 else 5, bands.size)
      // The delta is 0.0, so the class maximum must equal the label's end exactly.
      bands.foreach { case (label, end, max) => assertEquals(s"$side $label", end, max, 0.0) }
    }
  }

  @Test def reportsFieldsMissingFromASearchLayerAndProfilesOfOneField(): Unit = {
    // rent replaces the default fields, and the message names it as not in the dataset.
    val (missing, missingLines) = find("x", "analysisFields" -> "pop,rent")
    assertNotEquals(0, missing)
    assertTrue(missingLines.exists(l => l.startsWith("ERROR") && l.contains("not in the dataset: rent")))
    // Attribute profiles with a single field fail with their own message.
    val (one, oneLines) = find("y", "analysisFields" -> "pop", "matchMethod" -> "AttributeProfiles")
    assertNotEquals(0, one)
    assertTrue(oneLines.exists(l => l.startsWith("ERROR") && l.contains("at least two selected attributes")))
  }
}
