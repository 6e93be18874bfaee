/*
 * Defines an immutable value that carries a single GAContext, compared by structural equality.
 */
package com.esri.arcgis.gae.ags.datastore.manifest

import com.esri.arcgis.gae.GAContext

case class DataStoreLoadContext(gaContext: GAContext)
