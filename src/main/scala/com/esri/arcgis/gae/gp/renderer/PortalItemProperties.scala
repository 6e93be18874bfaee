/*
 * Holds properties as a map from names to values of any type.
 */
package com.esri.arcgis.gae.gp.renderer

case class PortalItemProperties(properties: Map[String, Any])
