/*
 * Immutable record pairing a geoprocessing data type with its value, plus optional name suffixes,
 * domain and flag overrides.
 */
package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.geodatabase.{IGPDataType, IGPDomain, IGPValue}

/**
 * Each None option means no override or domain is supplied; suffixes default empty and multiValue
 * false.
 */
case class GPType(gpDataType: IGPDataType, gpValue: IGPValue, nameSuffix: Seq[String] = Nil, overrideIsInput: Option[Boolean] = None,
                  gpDomain: Option[IGPDomain] = None, overrideIsRequired: Option[Boolean] = None, multiValue: Boolean = false)
