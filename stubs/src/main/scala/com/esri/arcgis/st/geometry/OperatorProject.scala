// Stand-in for the analytics engine's projection operator: clipping a geometry to the domain of a
// spatial reference (esri-geometry-api's own OperatorProject has no public clipping).
package com.esri.arcgis.st.geometry

import com.esri.core.{geometry => core}

/**
 * Clips geometries to what a spatial reference can hold: its valid coordinate range, or for a
 * pannable one, its pannable extent after folding the geometry into it.
 */
class OperatorProject private {

  /** The clipped geometry; the same instance when nothing had to change. */
  def clipToSpatialReference(geometry: Geometry, sref: SpatialReference, progress: core.ProgressTracker,
                             option: OperatorProject.DomainClipOptions.Value): Geometry = {
    val fold = option == OperatorProject.DomainClipOptions.foldAndClipWithHorizon
    val range = if (fold) sref.getPannableExtent else sref.getValidCoordinateRange
    val extent = Envelope2D()
    geometry.queryEnvelope2D(extent)
    // Folding shifts the geometry by whole widths of the range so that its centre lies inside it.
    val turns = if (fold) math.floor((extent.getCenterX - range.xmin) / range.getWidth) else 0.0
    val folded = if (turns == 0.0) geometry else {
      val shift = new core.Transformation2D
      shift.setShift(-turns * range.getWidth, 0)
      val copy = geometry.copy()
      copy.applyTransformation(shift)
      copy.queryEnvelope2D(extent)
      copy
    }
    if (range.contains(extent)) folded else core.OperatorClip.local().execute(folded, range, sref, progress)
  }
}

object OperatorProject {

  object DomainClipOptions extends Enumeration {
    val clipWithHorizon, foldAndClipWithHorizon = Value
  }

  val local = new OperatorProject
}
