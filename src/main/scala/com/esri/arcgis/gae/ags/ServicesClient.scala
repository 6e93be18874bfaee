/*
 * Declares calls to feature and catalog services: reading datasource, data store and definition
 * details, generating renderers, and changing or creating services; one concrete method chains two
 * of them.
 */
package com.esri.arcgis.gae.ags

import org.json4s.JValue
import org.json4s.native.Serialization

trait ServicesClient {
  def getDatasourceInfo(serviceLayerUrl: String): DatasourceInfo

  def getDataStoreID(catalogServiceUrl: String): String

  def getDefinition(featureServiceOrServiceLayerUrl: String): JValue

  def generateRenderer(featureServiceUrl: String, classificationDef: String): JValue

  def addToDefinition(featureServiceUrl: String, layersDefinition: String): JValue

  def updateDefinition(featureServiceUrl: String, layersDefinition: String): JValue

  def createService(folder: String, serviceDefinition: String): JValue

  /**
   * The generated renderer is nested as drawingInfo.renderer, written to a JSON string and passed
   * to updateDefinition; that call's JValue result is dropped.
   */
  def generateAndUpdateRenderer(featureServiceUrl: String, classificationDef: String): Unit = {
    val renderer = generateRenderer(featureServiceUrl, classificationDef)
    val drawingInfo =
      Map("drawingInfo" -> Map("renderer" -> renderer))
    implicit val formats = org.json4s.DefaultFormats
    updateDefinition(featureServiceUrl, Serialization.write(drawingInfo))
  }
}
