package com.esri.arcgis.gae.gp.util

import com.esri.arcgis.gae.GAContext
import com.esri.arcgis.gae.Feature
import com.esri.arcgis.gae.rdd.FeatureMetadata
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.gae.rdd.WrappedFeatureRDD
import com.esri.arcgis.geodatabase.IRecordSet
import com.esri.arcgis.geodatabase.esriFieldType.esriFieldTypeGeometry
import com.esri.arcgis.geometry.IGeometry
import com.esri.arcgis.interop.Cleaner
import com.esri.arcgis.st.geometry.GeometryType
import org.apache.spark.sql.types._

class RecordSetLayerHelper(recordSet: IRecordSet) {

  /**
   * Makes a feature RDD from the rows of this record set.
   */
  def makeFeatureRDD(ga: GAContext): FeatureRDD = {
    // Get field schema
    val fieldSet = recordSet.getFields
    val fields = for (i <- 0 until fieldSet.getFieldCount) yield fieldSet.getField(i)
    // Get geometry field type and spatial reference
    val geometryField = fields.find(_.getType == esriFieldTypeGeometry)
    val geometryType = geometryField.map(f => GeometryType.fromEsriType(f.getGeometryDef.getGeometryType()))
    val geometrySref = geometryField.map(f => Option(AOTypeConvert.toJava(f.getGeometryDef.getSpatialReference))).getOrElse(None)
    // Make StructType
    val (fieldIndexes, fieldTypes) = fields.zipWithIndex
      .flatMap { case (f, index) =>
        val dataType = FldTypeUtil.sparkType(f.getType)
        // Fields with no Spark type are left out of the schema. Each kept field keeps its original
        // index, so attributes are read from the right column.
        if (dataType.isDefined) Seq((index, StructField(f.getName, dataType.get, f.isNullable)))
        else Seq.empty
      }
      .unzip
    val featureSchema = FeatureMetadata.toFeatureSchema(FeatureMetadata(
      schema = StructType(fieldTypes),
      geometrySref = geometrySref,
      geometryType = geometryType
    ))
    // This is an index into the full field list, not the filtered schema, because it goes straight
    // to row.getValue.
    val geometryIndex = geometryField.map(f => fields.indexOf(f))
    // Get features
    val cursor = recordSet.getCursor(true)
    def nextFeature() = cursor.nextRow() match {
      case null => None
      case row =>
        val attributes = fieldIndexes.map(i => FldTypeUtil.esriValueToSparkValue(fields(i).getType, row.getValue(i))).toArray[Any]
        val geometry = geometryIndex.map(i => AOTypeConvert.toJava(row.getValue(i).asInstanceOf[IGeometry])).orNull
        Some(Feature(attributes, geometry, null))
    }
    // Reads until nextRow returns null and holds every row on the driver before makeRDD, which
    // also gives the exact count below. The cursor is released once the rows are read.
    val features = try Iterator.continually(nextFeature())
      .takeWhile(_.isDefined)
      .map(_.get)
      .toList finally Cleaner.release(cursor)
    val featureRDD = ga.sparkContext.makeRDD(features)
    new WrappedFeatureRDD(
      defaultGAC = ga,
      self = featureRDD,
      schema = featureSchema,
      count = Some(features.length)
    )
  }

}
