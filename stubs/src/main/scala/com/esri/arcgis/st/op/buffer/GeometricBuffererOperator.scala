// Stand-in for the analytics engine's buffer operator (com.esri.arcgis.st.op.buffer).
package com.esri.arcgis.st.op.buffer

import com.esri.arcgis.st.op.BatchFeatureOperator
import com.esri.arcgis.st.op.buffer.GeometricBufferer.BufferBy
import com.esri.arcgis.st.{Feature, FeatureSchema}

/**
 * Replaces each feature's geometry with its buffer polygon, keeping the attributes. Each buffer is
 * one simple polygon, its parts unioned (`isUnion`; the geometry library's buffer always unions
 * them). Features without geometry, or whose distance is bad, are dropped; the problems are
 * reported to the error handler by [[GeometricBufferer.MessageCode]] instead of failing the run.
 */
class GeometricBuffererOperator(val bufferBy: BufferBy,
                                val inputSchema: FeatureSchema,
                                val isGeodesic: Boolean,
                                val isUnion: Boolean) extends BatchFeatureOperator {

  val bufferer: GeometricBufferer = GeometricBufferer(bufferBy, inputSchema, isGeodesic, appendBufferDistance = false)

  protected override def transformSchema(): FeatureSchema = bufferer.outputSchema

  override def execute(batch: TraversableOnce[Feature]): TraversableOnce[Feature] =
    batch.toIterator.flatMap(bufferer.bufferFeature)
}

object GeometricBuffererOperator {

  def apply(bufferBy: BufferBy, schema: FeatureSchema, isGeodesic: Boolean, isUnion: Boolean): GeometricBuffererOperator =
    new GeometricBuffererOperator(bufferBy, schema, isGeodesic, isUnion)
}
