// Stand-in for the host's record set GP values (com.esri.arcgis.geoprocessing).
package com.esri.arcgis.geoprocessing

import com.esri.arcgis.geodatabase.{IGPDataType, IGPValue, IQueryFilter, IRecordSet}

/**
 * A record set value: a layer URL (with token, referrer and an optional filter) or an in-memory
 * record set; empty until one is set. Setting one clears the other.
 */
trait GPRecordSetValue extends IGPValue {
  private var url: String = _
  private var token: String = _
  private var referrer: String = _
  private var filter: IQueryFilter = _
  private var recordSet: IRecordSet = _

  def setLayerURL(url: String, token: String, referrer: String): Unit = {
    this.url = url
    this.token = token
    this.referrer = referrer
    recordSet = null
  }

  /** Puts the URL, token and referrer in slot 0 of the arrays. */
  def getLayerURL(url: Array[String], token: Array[String], referrer: Array[String]): Unit = {
    url(0) = this.url
    token(0) = this.token
    referrer(0) = this.referrer
  }

  def isURLBased(): Boolean = url != null

  /** The filter on the layer, or null. */
  def getFilter(): IQueryFilter = filter

  def setFilterByRef(filter: IQueryFilter): Unit = this.filter = filter

  /** The in-memory record set, or null. */
  def getRecordSet(): IRecordSet = recordSet

  def setRecordSetByRef(recordSet: IRecordSet): Unit = {
    this.recordSet = recordSet
    url = null
    token = null
    referrer = null
  }

  override def isEmpty(): Boolean = url == null && recordSet == null

  /** The URL, or for an in-memory record set its field names. */
  override def getAsText(): String =
    if (url != null) url
    else if (recordSet != null) {
      val fields = recordSet.getFields()
      (0 until fields.getFieldCount()).map(fields.getField(_).getName()).mkString("in-memory record set: ", ", ", "")
    } else ""

  override def setAsText(text: String): Unit =
    throw new UnsupportedOperationException("Record set values from text are not supported")
}

/** A table or feature set value (by URL or in memory). */
class GPRecordSet extends GPRecordSetValue

/** A feature layer value (by URL or in memory); not a kind of [[GPRecordSet]]. */
class GPFeatureRecordSetLayer extends GPRecordSetValue

/** The record set data type. */
class GPRecordSetType extends IGPDataType

/** The feature layer data type. */
class GPFeatureRecordSetLayerType extends IGPDataType
