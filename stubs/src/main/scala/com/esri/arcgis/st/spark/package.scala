// Stand-in for the analytics engine's Spark package (com.esri.arcgis.st.spark): feature RDD ops.
package com.esri.arcgis.st

import org.apache.spark.rdd.RDD

/** Ops on feature RDDs. */
package object spark {

  implicit class ImplicitFeatureRDDOps(val rdd: RDD[Feature]) extends AnyVal {
    /** The features with a schema. */
    def withFeatureSchema(schema: FeatureSchema): FeatureSchemaRDD = FeatureSchemaRDD(rdd, schema)
  }
}
