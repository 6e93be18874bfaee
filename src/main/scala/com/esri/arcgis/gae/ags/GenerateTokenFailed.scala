/*
 * Wraps the underlying cause of a failed token request in an AGSException with the
 * PORTAL_GENERATE_TOKEN_FAILED message.
 */
package com.esri.arcgis.gae.ags

case class GenerateTokenFailed(cause: Throwable) extends AGSException(Messages("PORTAL_GENERATE_TOKEN_FAILED"), cause)
