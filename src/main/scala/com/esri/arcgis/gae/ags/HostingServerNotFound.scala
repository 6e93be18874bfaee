/*
 * AGSException with the PORTAL_NO_HOSTING_SERVER message, carrying no cause and no fields.
 */
package com.esri.arcgis.gae.ags

case class HostingServerNotFound() extends AGSException(Messages("PORTAL_NO_HOSTING_SERVER"))
