/*
 * Holds a manifest data store's connection details, extracted from item info JSON.
 */
package com.esri.arcgis.gae.ags.datastore.manifest

/**
 * factoryClass is read only when connectionType selects a custom factory.
 */
case class ManifestDataStoreConnection(connectionString:String, connectionType:String, factoryClass:Option[String])
