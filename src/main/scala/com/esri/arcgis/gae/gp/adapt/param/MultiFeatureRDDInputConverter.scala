/*
 * Turns a multivalue feature record set input into a sequence of FeatureRDDs: createGPTypes
 * declares one multivalue parameter type, and read unwraps the value and hands each element to a
 * FeatureRDDInputConverter.
 */
package com.esri.arcgis.gae.gp.adapt.param

import com.esri.arcgis.gae.gp.GPAdapterContext
import com.esri.arcgis.gae.gp.fn.{Domain, GPType}
import com.esri.arcgis.gae.gp.util.AoEnumLikeOps
import com.esri.arcgis.gae.l10n.LocalizableLogger
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.geodatabase.IGPValue
import com.esri.arcgis.geoprocessing.{GPFeatureRecordSetLayer, GPFeatureRecordSetLayerType, GPMultiValue}

class MultiFeatureRDDInputConverter extends GPInputValueConverter[Seq[FeatureRDD]] {
  private val log = LocalizableLogger.forClass[MultiFeatureRDDInputConverter]
  // Reads each single value of the multivalue input
  private val singleInputConverter = new FeatureRDDInputConverter

  override def createGPTypes(domains: Seq[Domain[Seq[FeatureRDD]]]): Seq[GPType] = {
    // Create the datatype
    val gpType = new GPType(new GPFeatureRecordSetLayerType, new GPFeatureRecordSetLayer, multiValue = true)
    Seq(gpType)
  }

  override def read(ctx: GPAdapterContext, gpValues: Seq[IGPValue]): Option[Seq[FeatureRDD]] = {
    // Only the first GP value is used; it must be a GPMultiValue or the cast throws, and an empty
    // gpValues makes head throw.
    val values = AoEnumLikeOps(gpValues.head.asInstanceOf[GPMultiValue].getValues).asSeq
    val rdds = values.flatMap {
      v =>
        singleInputConverter.read(ctx, Seq(v))
    }
    // If three elements are given and one reads as None, the result holds two RDDs; if none can be
    // read, the result is None.
    if (rdds.isEmpty) None else Some(rdds)
  }
}
