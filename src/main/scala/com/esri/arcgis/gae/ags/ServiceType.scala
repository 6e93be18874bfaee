/*
 * Names the service kinds the client recognises. apply maps a type name to one of them, and falls
 * back to Unknown, which keeps the raw name.
 */
package com.esri.arcgis.gae.ags

sealed abstract class ServiceType(val typeName: String)

object ServiceType {

  case object MapServer extends ServiceType("MapServer")

  case object FeatureServer extends ServiceType("FeatureServer")

  case object BigDataCatalogServer extends ServiceType("BigDataCatalogServer")

  case class Unknown(unknownTypeName: String) extends ServiceType(unknownTypeName)

  val supportedTypes = Seq(MapServer, FeatureServer, BigDataCatalogServer)

  val knownTypes = Seq(MapServer, FeatureServer, BigDataCatalogServer)

  /**
   * Matching ignores case, so "featureserver" gives FeatureServer, while "GeometryServer" gives
   * Unknown("GeometryServer").
   */
  def apply(typeName: String) = knownTypes.find(_.typeName.equalsIgnoreCase(typeName))
    .getOrElse(Unknown(typeName))
}
