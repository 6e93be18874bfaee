// Stand-in for the analytics engine's geometry/time field mapping RDD (com.esri.arcgis.st.io.discovery).
package com.esri.arcgis.st.io.discovery

import com.esri.arcgis.st.geometry.{GeometryType, SpatialReference}
import com.esri.arcgis.st.spark.FeatureSchemaRDD
import com.esri.arcgis.st.time.{TimeReference, TimeType}
import com.esri.arcgis.st.{Feature, FeatureSchema, GeometryInfo, TimeInfo}
import org.apache.spark.rdd.RDD
import org.apache.spark.{Partition, TaskContext}

/**
  * The features of `prev` with their geometry and time read from mapped fields.
  *
  * `geometry` is a geometry mapping read by its members `geometryType` and `spatialReference`
  * (e.g. a manifest geometry); `time` is a [[TimeMapping]] or a time mapping read by its members
  * `timeType` and `timeReference` (e.g. a manifest time). Either may be None.
  */
class MappedFieldsOverlayRDD(@transient prev: RDD[_], val geometry: Option[AnyRef], val time: Option[AnyRef])
  extends RDD[Feature](prev) with FeatureSchemaRDD {

  import MappedFieldsOverlayRDD.member

  override val featureSchema: FeatureSchema = {
    val base = prev match {
      case features: FeatureSchemaRDD => features.featureSchema
      case _ => throw new IllegalArgumentException(s"Not a feature RDD: ${prev.getClass.getName}")
    }
    val geometryInfo = geometry match {
      case Some(g) => Some(GeometryInfo(member[GeometryType](g, "geometryType"),
        member[Option[SpatialReference]](g, "spatialReference")))
      case None => base.geometry
    }
    val timeInfo = time match {
      case Some(m: TimeMapping) => Some(TimeInfo(m.timeType))
      case Some(t) => Some(TimeInfo(member[TimeType](t, "timeType"), member[Option[TimeReference]](t, "timeReference")))
      case None => base.time
    }
    base.copy(geometry = geometryInfo, time = timeInfo)
  }

  override protected def getPartitions: Array[Partition] = firstParent[Any].partitions

  override def compute(split: Partition, context: TaskContext): Iterator[Feature] =
    throw new UnsupportedOperationException("not done yet: MappedFieldsOverlayRDD")
}

object MappedFieldsOverlayRDD {

  /** The value of the parameterless member `name` of `value`. */
  private def member[T](value: AnyRef, name: String): T =
    value.getClass.getMethod(name).invoke(value).asInstanceOf[T]
}
