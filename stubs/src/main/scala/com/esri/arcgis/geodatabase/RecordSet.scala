// Stand-in for the host's record sets, cursors and query filters (com.esri.arcgis.geodatabase).
package com.esri.arcgis.geodatabase

/** Which fields and rows to read. */
trait IQueryFilter {
  /** Comma-separated field names, "*" for all. */
  def getSubFields(): String

  /** A SQL where clause, "" for all rows. */
  def getWhereClause(): String
}

/** A query filter bean: all fields, and all rows until a where clause is set. */
class QueryFilter extends IQueryFilter {
  private var whereClause: String = ""

  override def getSubFields(): String = "*"

  override def getWhereClause(): String = whereClause

  def setWhereClause(whereClause: String): Unit = this.whereClause = whereClause
}

/** A row: its values by field index. */
trait IRow {
  def getValue(index: Int): AnyRef
}

/** Reads rows one by one; nextRow() gives null at the end. */
trait ICursor {
  def nextRow(): IRow
}

/** Fields and rows. */
trait IRecordSet {
  def getFields(): IFields

  /** A new cursor over all rows; the recycling flag does not matter here. */
  def getCursor(recycling: Boolean): ICursor
}

/**
 * An in-memory record set. Each row holds one value per field, in field order: JVM values of the
 * field's type (Integer, Short, Float, Double, String, a java.util.Date or java.sql.Timestamp for
 * dates) and a geometry of com.esri.arcgis.geometry in the geometry field, or null.
 */
class RecordSet(fields: IFields, rows: Seq[Seq[AnyRef]]) extends IRecordSet {
  rows.foreach(row => require(row.length == fields.getFieldCount,
    s"a row has ${row.length} values for ${fields.getFieldCount} fields"))

  override def getFields(): IFields = fields

  override def getCursor(recycling: Boolean): ICursor = new ICursor {
    private val features = IFeatureCursor.over(rows)

    override def nextRow(): IRow = features.nextFeature()
  }
}
