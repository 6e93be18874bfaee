/*
 * Holds a service name, service URL and item id as three plain strings.
 */
package com.esri.arcgis.gae.gp.result

case class PortalServiceItem(serviceName: String, serviceUrl: String, itemId: String)
