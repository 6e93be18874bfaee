// Stand-in for the analytics engine's polygon track build method (com.esri.arcgis.st.op.tracks.build).
package com.esri.arcgis.st.op.tracks.build

import com.esri.arcgis.st.op.buffer.GeometricBufferer.BufferBy

/**
 * Builds a track's geometry as the convex hull of its buffered features, instead of a line.
 */
case class BufferConvexHullBuildMethod(bufferBy: BufferBy, geodesic: Boolean)
