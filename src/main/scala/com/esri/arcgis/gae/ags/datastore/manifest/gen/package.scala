/*
 * Defines ManifestHints as a nested map from dataset name to property name to value.
 */
package com.esri.arcgis.gae.ags.datastore.manifest

package object gen {

  type ManifestHints = Map[String, Map[String, String]]

}
