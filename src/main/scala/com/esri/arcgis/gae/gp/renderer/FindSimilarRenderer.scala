/*
 * Builds the class-breaks drawing info that colours similarity-search results by a signed rank
 * field. getDrawingInfo calls createSimilaritySearchRenderer, which gets (break value, colour,
 * label) triples from getRenderInfo and turns each one into a symbol suited to the result
 * geometry. The breaks treat rank 0 as the reference location, positive ranks as the most-similar
 * side and negative ranks as the least-similar side, and SimilarityParameter decides which sides
 * get breaks. The object keeps no mutable state between calls.
 */
package com.esri.arcgis.gae.gp.renderer

import com.esri.arcgis.gae.op.similaritysearch.SimilarityParameter
import com.esri.arcgis.st.geometry.GeometryType

import scala.collection.mutable.ArrayBuffer

/**
  * Renderer support class
  */
object FindSimilarRenderer {
  /**
   * Serves as the label of the rank-0 break and, in the polygon case, as a constant pattern that
   * picks the darker outline; because the name starts upper-case, the match compares against it
   * instead of binding a new variable.
   */
  private val ReferenceLocationPortalRender = "Reference Location"

  /**
   * Returns None when the renderer has no breaks, which happens when resultGeometry is None; in
   * every other matched case getRenderInfo adds at least the rank-0 reference break for a
   * non-negative count.
   */
  private[gp] def getDrawingInfo(resultGeometry: Option[GeometryType],
                                 numOfOutputRecords: Int,
                                 mostOrLeastSimilar: SimilarityParameter,
                                 labelRankFieldName: String): Option[DrawingInfo] = {
    val resultRenderer = createSimilaritySearchRenderer(
      resultGeometry,
      numOfOutputRecords,
      mostOrLeastSimilar,
      labelRankFieldName
    )
    if (resultRenderer.classBreakInfos.isEmpty) {
      None
    } else {
      // The renderer is wrapped with a fixed transparency of 10.
      Some(DrawingInfo(resultRenderer, transparency = Option(10)))
    }
  }

  /**
   * Pairs each triple from getRenderInfo with a symbol for the geometry type, then sets the
   * renderer's lower bound from the similarity side.
   */
  private def createSimilaritySearchRenderer(resultGeometry: Option[GeometryType],
                                             numRecords: Int,
                                             mostOrLeastSimilar: SimilarityParameter,
                                             labelRankFieldName: String): ClassBreaksRenderer = {
    // White outline for candidate polygons; referenceOutline below is gray, so the reference
    // polygon stands apart from the rest.
    val candidateOutline: SimpleLineSymbol = SimpleLineSymbol(
      color = Color(red = 255, green = 255, blue = 255, alpha = 255),
      width = 0.4,
      `type` = "esriSLS",
      style = "esriSLSSolid"
    )
    val referenceOutline: SimpleLineSymbol = SimpleLineSymbol(
      color = Color(red = 110, green = 110, blue = 110, alpha = 255),
      width = 0.4,
      `type` = "esriSLS",
      style = "esriSLSSolid"
    )

    // Points become 8-size circle markers, polylines become 3-wide solid lines and polygons become
    // solid fills, all in the break's colour.
    val similaritySearchBreaks: Seq[ClassBreakInfo] = resultGeometry match {
      case Some(GeometryType.Point) =>
        getRenderInfo(numRecords, mostOrLeastSimilar).map {
          case (maxValue, color, label) =>
            val simpleMarkerSymbol = SimpleMarkerSymbol(
              color = color,
              `type` = SimpleMarkerSymbol.Type.simpleMarkerSymbol,
              size = 8,
              angle = Some(0),
              xoffset = Some(0),
              yoffset = Some(0),
              style = SimpleMarkerSymbol.Style.circle
            )
            ClassBreakInfo(label, "", maxValue, simpleMarkerSymbol)
        }

      case Some(GeometryType.Polyline) =>
        getRenderInfo(numRecords, mostOrLeastSimilar).map {
          case (maxValue, color, label) =>
            val simpleLineSymbol = SimpleLineSymbol(
              color = color,
              width = 3.0,
              `type` = "esriSLS",
              style = "esriSLSSolid"
            )
            ClassBreakInfo(label, "", maxValue, simpleLineSymbol)
        }

      case Some(GeometryType.Polygon) =>
        getRenderInfo(numRecords, mostOrLeastSimilar).map {
          case (maxValue, color, label) =>
            val simpleFillSymbol = label match {
              case ReferenceLocationPortalRender =>
                SimpleFillSymbol(
                  color = color,
                  `type` = "esriSFS",
                  outline = Some(referenceOutline),
                  style = "esriSFSSolid"
                )
              case _ =>
                SimpleFillSymbol(
                  color = color,
                  `type` = "esriSFS",
                  outline = Some(candidateOutline),
                  style = "esriSFSSolid"
                )
            }
            ClassBreakInfo(label, "", maxValue, simpleFillSymbol)
        }
      case None => Seq.empty[ClassBreakInfo]
    }

    // MostSimilar only has breaks from 0 upward, so its minimum is 0; the other two reach down to
    // -numRecords, the lowest negative rank.
    val classBreaksRenderer = mostOrLeastSimilar match {
      case SimilarityParameter.Both =>
        ClassBreaksRenderer(field = labelRankFieldName,
          defaultSymbol = None,
          minValue = -numRecords,
          classificationMethod = "esriClassifyManual",
          classBreakInfos = similaritySearchBreaks,
          `type` = "classBreaks")

      case SimilarityParameter.MostSimilar =>
        ClassBreaksRenderer(field = labelRankFieldName,
          defaultSymbol = None,
          minValue = 0,
          classificationMethod = "esriClassifyManual",
          classBreakInfos = similaritySearchBreaks,
          `type` = "classBreaks")

      case SimilarityParameter.LeastSimilar =>
        ClassBreaksRenderer(field = labelRankFieldName,
          defaultSymbol = None,
          minValue = -numRecords,
          classificationMethod = "esriClassifyManual",
          classBreakInfos = similaritySearchBreaks,
          `type` = "classBreaks")
    }
    classBreaksRenderer
  }

  /**
   * Each tuple is (class break max value, colour, label), added in ascending value order. At most
   * six classes are made per side: colours(0) goes to the reference and colours(1..5) to the
   * bands, darkest nearest the reference.
   */
  private def getRenderInfo(numResult: Int, mostOrLeastSimilar: SimilarityParameter):
  Seq[(Double, Color, String)] = {
    val renderInfoArray = new ArrayBuffer[(Double, Color, String)]()
    val colors = Seq(
      Color(red = 168, green = 0, blue = 0, alpha = 255),
      Color(red = 82, green = 24, blue = 24, alpha = 255),
      Color(red = 143, green = 80, blue = 77, alpha = 255),
      Color(red = 214, green = 156, blue = 156, alpha = 255),
      Color(red = 227, green = 186, blue = 186, alpha = 255),
      Color(red = 240, green = 218, blue = 218, alpha = 255)
    )

    // Width of one band when the results are split into five, e.g. 10 results give 2.0 and 7 give
    // 1.4.
    val level = numResult / 5.0

    mostOrLeastSimilar match {
      case SimilarityParameter.Both =>
        // Above 5 results, each side is grouped into five bands; at 5 or fewer, each rank gets its
        // own break, and index never passes 5, so colours(index) stays in bounds.
        if (numResult > 5) {
          // Builds the negative side from the farthest band inward so values ascend. For 10
          // results this adds -9 ("-9 to -10"), -7, -5, -3 and -1 ("-1 to -2"); the break value is
          // the band end nearest 0, so the class from -10 up to -9 carries the first label.
          for (index <- Range(0, 6).reverse) {
            if (index > 0) {
              val newIndex = index - 1
              if (newIndex == 0) {
                val minRange = (newIndex + 1) * -1
                // Band 0 starts at rank 1, so its lower end is fixed at 1 and not derived from
                // level.
                val maxRange = (math.round(level + (level * newIndex)).toInt) * -1
                renderInfoArray += ((minRange.toDouble, colors(index), s"$minRange to $maxRange"))
              } else {
                // Later bands begin one past the previous band's rounded end. For 7 results, band
                // 2 gives round(2.8)+1 = 4 to round(4.2) = 4.
                val minRange = (math.round((level * newIndex)).toInt + 1) * -1
                val maxRange = (math.round(level + (level * newIndex)).toInt) * -1
                renderInfoArray += ((minRange.toDouble, colors(index), s"$minRange to $maxRange"))
              }
            }
          }

          // Adds the reference at 0, then positive bands whose break value is the upper end. For
          // 10 results the labels are "1 to 2", "3 to 4", "5 to 6", "7 to 8" and "9 to 10".
          for (index <- Range(0, 6)) {
            if (index == 0) {
              renderInfoArray += ((index.toDouble, colors(index), ReferenceLocationPortalRender))
            } else {
              val newIndex = index - 1
              if (newIndex == 0) {
                val minRange = newIndex + 1
                val value = math.round(level + (level * newIndex)).toInt
                renderInfoArray += ((value.toDouble, colors(index), s"$minRange to $value"))
              } else {
                val minRange = (math.round(level * newIndex).toInt + 1)
                val value = math.round(level + (level * newIndex)).toInt
                renderInfoArray += ((value.toDouble, colors(index), s"$minRange to $value"))
              }
            }
          }
        } else {
          // With few results, each negative rank is its own break: for 3 results this adds -3, -2,
          // -1, each labelled like "-2 to -2".
          for (index <- Range(0, numResult + 1).reverse) {
            if (index > 0) {
              val value = index * -1
              renderInfoArray += ((value.toDouble, colors(index), s"$value to $value"))
            }
          }

          for (index <- Range(0, numResult + 1)) {
            if (index == 0) {
              renderInfoArray += ((index.toDouble, colors(index), ReferenceLocationPortalRender))
            } else {
              // Also prints each positive single-rank break to standard output.
              println(index, colors(index), s"$index to $index")
              renderInfoArray += ((index.toDouble, colors(index), s"$index to $index"))
            }
          }
        }
      case SimilarityParameter.MostSimilar =>
        // Same as the positive half of Both: the reference at 0, then the five upward bands.
        if (numResult > 5) {
          for (index <- Range(0, 6)) {
            if (index == 0) {
              renderInfoArray += ((index.toDouble, colors(index), ReferenceLocationPortalRender))
            } else {
              val newIndex = index - 1
              if (newIndex == 0) {
                val minRange = newIndex + 1
                val value = math.round(level + (level * newIndex)).toInt
                renderInfoArray += ((value.toDouble, colors(index), s"$minRange to $value"))
              } else {
                val minRange = (math.round(level * newIndex).toInt + 1)
                val value = math.round(level + (level * newIndex)).toInt
                renderInfoArray += ((value.toDouble, colors(index), s"$minRange to $value"))
              }
            }
          }
        } else {
          for (index <- Range(0, numResult + 1)) {
            if (index == 0) {
              renderInfoArray += ((index.toDouble, colors(index), ReferenceLocationPortalRender))
            } else {
              println(index, colors(index), s"$index to $index")
              renderInfoArray += ((index.toDouble, colors(index), s"$index to $index"))
            }
          }
        }
      case SimilarityParameter.LeastSimilar =>
        if (numResult > 5) {
          // Same negative bands as Both, but the reversed range reaches index 0 last, so the
          // reference break at 0 closes the ascending sequence.
          for (index <- Range(0, 6).reverse) {
            if (index == 0) {
              renderInfoArray += ((index.toDouble, colors(index), ReferenceLocationPortalRender))
            } else if (index > 0) {
              val newIndex = index - 1
              if (newIndex == 0) {
                val minRange = (newIndex + 1) * -1
                val maxRange = (math.round(level + (level * newIndex)).toInt) * -1
                renderInfoArray += ((minRange.toDouble, colors(index), s"$minRange to $maxRange"))
              } else {
                val minRange = (math.round(level * newIndex).toInt + 1) * -1
                val maxRange = (math.round(level + (level * newIndex)).toInt) * -1
                renderInfoArray += ((minRange.toDouble, colors(index), s"$minRange to $maxRange"))
              }
            }
          }
        } else {
          // The count runs down to 0, giving -n through -1 and then the reference.
          for (index <- Range(0, numResult + 1).reverse) {
            if (index == 0) {
              renderInfoArray += ((index.toDouble, colors(index), ReferenceLocationPortalRender))
            } else if (index > 0) {
              val value = index * -1
              renderInfoArray += ((value.toDouble, colors(index), s"$value to $value"))
            }
          }
        }
    }
    // A negative numResult leaves every range empty, so the result is empty and getDrawingInfo
    // returns None.
    renderInfoArray.toSeq
  }
}
