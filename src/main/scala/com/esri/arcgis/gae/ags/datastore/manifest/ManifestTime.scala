/*
 * Immutable time description: a required time type plus an optional time reference and an optional
 * list of field roles, both absent unless given.
 */
package com.esri.arcgis.gae.ags.datastore.manifest

import com.esri.arcgis.st.time.{TimeReference, TimeType}

case class ManifestTime(timeType: TimeType,
                        timeReference: Option[TimeReference] = None,
                        fields: Option[Seq[ManifestFieldRole]] = None)
