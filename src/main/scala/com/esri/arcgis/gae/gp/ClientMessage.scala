/*
 * Declares a trait with no members, usable only as a marker type.
 */
package com.esri.arcgis.gae.gp

trait ClientMessage
