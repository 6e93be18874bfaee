/*
 * Pairs a FeatureRDD with an optional URL string behind two getters, and the companion apply lets
 * callers leave out new and the URL.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.rdd.FeatureRDD

class FeatureRDDWithURL(features: FeatureRDD, url: Option[String] = None) { 
  def getUrl(): Option[String] = url
  def getFeatureRDD(): FeatureRDD = features
} 

object FeatureRDDWithURL {
  def apply(features: FeatureRDD, url: Option[String] = None) = {
    new FeatureRDDWithURL(features, url)
  }
}
