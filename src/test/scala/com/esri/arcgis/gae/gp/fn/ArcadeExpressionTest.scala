package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.arcade._
import com.esri.arcgis.st.arcade.{Arcade, FeatureArgument}
import com.esri.arcgis.st.{Attribute, AttributeDataType, Feature, FeatureSchema}
import org.junit.Assert._
import org.junit.Test

/** The expression rules the tools' expression parameters rest on. */
class ArcadeExpressionTest {

  private val schema = FeatureSchema(Seq(Attribute("speed", AttributeDataType.Float64),
    Attribute("name", AttributeDataType.String), Attribute("n", AttributeDataType.Int32)), None, None)
  private val feature = Feature(Array[Any](62.5, "b", 3), null, null)

  private def eval(expression: String, outputType: AttributeDataType = AttributeDataType.Float64): Any =
    Arcade.function(expression).argument(FeatureArgument.DefaultFeatureArgumentName, new FeatureArgument(schema))
      .build[Any](outputType, singleValue = true)(feature)

  private def condition(expression: String): Boolean =
    Arcade.function(expression).argument("$feature", new FeatureArgument(schema)).buildCondition()(feature)

  private def fails[E <: Throwable](expression: String)(implicit m: Manifest[E]): E =
    try {
      eval(expression)
      throw new AssertionError(s"no error for $expression")
    } catch {
      case e: Throwable if m.runtimeClass.isInstance(e) => e.asInstanceOf[E]
    }

  @Test def appliesOperatorsByPrecedence(): Unit = {
    assertEquals(7.0, eval("1 + 2 * 3"))
    assertEquals(9.0, eval("(1 + 2) * 3"))
    assertEquals(1.0, eval("10 % 3"))
    assertEquals(-122.0, eval("-$feature.speed * 2 + $feature.n"))
    assertTrue(condition("$feature.speed > 50 && $feature.n == 3"))
    assertTrue(condition("$feature.speed < 50 && false || $feature.name == 'b'"))
    assertFalse(condition("!($feature.speed >= 62.5)"))
    assertTrue(condition("$feature.name != 'a' && 'abc' < 'abd'"))
    assertEquals(4, eval("var x = $feature.n; if (x > 2) { x += 1 } else { x = 0 }; return x", AttributeDataType.Int32))
  }

  @Test def joinsTextAndCallsFunctions(): Unit = {
    assertEquals("b3 62.5", eval("""$feature["name"] + $feature.n + " " + Text($feature.speed)""", AttributeDataType.String))
    assertEquals("fast", eval("When($feature.speed > 60, 'fast', $feature.speed > 30, 'medium', 'slow')", AttributeDataType.String))
    assertEquals(63.0, eval("Round($feature.speed)"))
    assertEquals("B", eval("Upper(Left(Concatenate([$feature.name, 'x'], '-'), 1))", AttributeDataType.String))
    assertEquals(2.0, eval("Count([1, 2])"))
  }

  @Test def raisesTheArcadeExceptions(): Unit = {
    assertEquals("$feature.speeed", fails[UndefinedReferenceException]("$feature.speeed").getVariableName)
    assertEquals("speed", fails[UndefinedReferenceException]("speed + 1").getVariableName)
    assertEquals("Foo", fails[UndefinedReferenceException]("Foo(1)").getVariableName)
    assertEquals("Round", fails[InvalidParametersException]("Round()").getFunctionName)
    assertEquals("$feature.speed", fails[NotAFunctionException]("$feature.speed()").getDescription)
    fails[LeftHandAssignmentException]("$feature.speed = 1")
    fails[ArcadeException]("1 +")
    fails[ArcadeException]("[1, 2]")
    fails[ArcadeException]("TrackIndex()")
  }
}
