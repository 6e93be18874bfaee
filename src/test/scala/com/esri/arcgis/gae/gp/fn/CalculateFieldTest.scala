/*
 * Runs CalculateField on calculatefield.json and reads the new field back from the hosted layer.
 * It checks the computed double and string values, the reworded expression errors, and the values
 * that cannot be stored, which become null and raise a warning. Each run's output name is a
 * timestamp plus a suffix.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.gp.GPRun._
import org.json4s._
import org.junit.Assert._
import org.junit.Test

/** New fields from expressions over a layer by value, read back from the hosted layer. */
class CalculateFieldTest {

  private val name = "calc" + System.currentTimeMillis

  private def calc(suffix: String, values: (String, String)*): (Int, Seq[String]) =
    tools("CalculateField", Seq("inputLayer" -> file("calculatefield.json"), "outputName" -> (name + suffix)) ++ values: _*)

  /** Each feature's `name` and the value of `field`, by name. */
  private def values(lines: Seq[String], field: String): Seq[(String, Any)] =
    // Sorting by name gives a fixed order to compare against, and values unwraps the JSON: a
    // double as Double, an integer as BigInt, a JSON null as null.
    HostedLayer.features(output(lines, "output")).map(_ \ "attributes")
      .map(a => ((a \ "name").values.toString, (a \ field).values)).sortBy(_._1)

  @Test def addsADoubleAndAStringFieldFromExpressions(): Unit = {
    val (code, lines) = calc("d", "fieldName" -> "speed2", "dataType" -> "Double", "expression" -> "$feature.speed * 2")
    assertEquals(0, code)
    // Doubling the speeds 10, 62.5, 55 and 0 gives these values.
    assertEquals(Seq("a" -> 20.0, "b" -> 125.0, "c" -> 110.0, "d" -> 0.0), values(lines, "speed2"))
    val (textCode, textLines) = calc("s", "fieldName" -> "label", "dataType" -> "String",
      "expression" -> """Upper($feature["name"]) + "-" + $feature.tid + IIf($feature.speed > 50, " fast", "")""")
    assertEquals(0, textCode)
    // IIf adds " fast" only where the speed exceeds 50, which holds for b (62.5) and c (55).
    assertEquals(Seq("a" -> "A-t1", "b" -> "B-t1 fast", "c" -> "C-t2 fast", "d" -> "D-t2"), values(textLines, "label"))
  }

  @Test def rewordsExpressionErrorsForTheField(): Unit = {
    def error(expression: String, values: (String, String)*): String = {
      val (code, lines) = calc("e", Seq("fieldName" -> "x", "dataType" -> "Double", "expression" -> expression) ++ values: _*)
      assertNotEquals(0, code)
      lines.filter(_.startsWith("ERROR")).mkString("\n")
    }
    assertTrue(error("$feature.speeed * 2").contains("In the expression for field x, $feature.speeed is not defined."))
    // A bare field name is reported together with a suggestion to use $feature.
    assertTrue(error("speed * 2").contains("speed is not defined; did you mean $feature.speed?"))
    assertTrue(error("Round(1, 2, 3)").contains("calls Round with arguments that are not valid"))
    assertTrue(error("$feature.speed = 1").contains("has an assignment that is not valid"))
    // The expression itself is valid, but track-aware analysis on input without time is an error.
    assertTrue(error("$feature.speed * 2", "trackAware" -> "true", "trackFields" -> "tid")
      .contains("Track-aware analysis needs time-enabled input."))
  }

  @Test def warnsOfFeaturesWhoseValueCannotBeStored(): Unit = {
    val (code, lines) = calc("w", "fieldName" -> "n", "dataType" -> "Integer",
      "expression" -> "IIf($feature.speed > 50, $feature.name, $feature.speed)")
    assertEquals(0, code)
    assertTrue(lines.exists(l => l.startsWith("WARNING") && l.contains("The expression failed on some features.")))
    // Only a yields an integer (10). b and c yield their name text, which an Integer field cannot
    // hold, so they are stored as null and the run still succeeds with a warning.
    assertEquals(Seq("a" -> BigInt(10), "b" -> null, "c" -> null, "d" -> null), values(lines, "n"))
  }
}
