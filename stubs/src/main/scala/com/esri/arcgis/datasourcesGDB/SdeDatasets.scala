// Stand-in for the host's enterprise geodatabase tables and feature classes (com.esri.arcgis.datasourcesGDB), read through JDBC.
package com.esri.arcgis.datasourcesGDB

import java.nio.ByteBuffer
import java.sql.ResultSet
import java.util.{Calendar, TimeZone}

import com.esri.arcgis.datasourcesGDB.SdeWorkspace.{query, quote}
import com.esri.arcgis.geodatabase._
import com.esri.arcgis.geodatabase.esriDatasetType._
import com.esri.arcgis.geodatabase.esriFieldType._
import com.esri.arcgis.geometry.{CoreGeometry, Envelope, IEnvelope, ISpatialReference}
import com.esri.core.{geometry => core}

/**
 * A table of an [[SdeWorkspace]], with the fields it had when opened. Its name is qualified
 * (`database.owner.table`).
 */
class SdeTable private[datasourcesGDB](workspace: SdeWorkspace, table: String, qualifiedName: String,
                                       fields: IFields, oidFieldName: String) extends ITable with IDataset {

  override def getFields(): IFields = fields

  override def findField(name: String): Int = fields.findField(name)

  override def getOIDFieldName(): String = oidFieldName

  override def getName(): String = qualifiedName

  override def getType(): Int = esriDTTable

  /** Drops the table with its registration. */
  override def delete(): Unit = workspace.drop(table)

  protected def sqlName: String = workspace.sqlName(table)

  protected def transaction[T](f: java.sql.Connection => T): T = workspace.transaction(f)

  /**
   * The rows the filter's where clause (SQL of the database; null or empty: all rows) selects, in
   * object id order, read at once. Each feature holds a value for every field: Short, Integer,
   * Float, Double, String, java.sql.Timestamp (UTC), bytes, or a geometry of
   * com.esri.arcgis.geometry for the shape; null for SQL nulls.
   */
  def search(filter: IQueryFilter, recycling: Boolean): IFeatureCursor = {
    val all = (0 until fields.getFieldCount).map(fields.getField)
    val where = Option(filter).map(_.getWhereClause).filter(w => w != null && w.trim.nonEmpty)
      .map(w => s" WHERE $w").getOrElse("")
    val sql = s"SELECT ${all.map(f => quote(f.getName)).mkString(", ")} FROM $sqlName$where ORDER BY ${quote(oidFieldName)}"
    val rows = transaction { c =>
      query(c, sql) { rs =>
        all.zipWithIndex.map { case (f, i) => SdeFeatureClass.value(rs, i + 1, f.getType) }
      }
    }
    IFeatureCursor.over(rows)
  }
}

/**
 * A feature class of an [[SdeWorkspace]]: a table with a shape column of shape bytes. It has
 * no area or length field.
 */
class SdeFeatureClass private[datasourcesGDB](workspace: SdeWorkspace, table: String, qualifiedName: String,
                                              fields: IFields, oidFieldName: String, shapeFieldName: String)
  extends SdeTable(workspace, table, qualifiedName, fields, oidFieldName) with IFeatureClass with IGeoDataset {

  private def geometryDef: IGeometryDef = fields.getField(fields.findField(shapeFieldName)).getGeometryDef

  override def getType(): Int = esriDTFeatureClass

  override def getShapeType(): Int = geometryDef.getGeometryType

  override def getShapeFieldName(): String = shapeFieldName

  override def getAreaField(): IField = null

  override def getLengthField(): IField = null

  override def getSpatialReference(): ISpatialReference = geometryDef.getSpatialReference

  /** The extent of the stored shapes, read now; empty when there are none. */
  override def getExtent(): IEnvelope = {
    val extent = new core.Envelope()
    transaction { c =>
      query(c, s"SELECT ${quote(shapeFieldName)} FROM $sqlName WHERE ${quote(shapeFieldName)} IS NOT NULL") { rs =>
        val shape = SdeFeatureClass.fromShape(rs.getBytes(1))
        val envelope = new core.Envelope()
        shape.queryEnvelope(envelope)
        extent.merge(envelope)
      }
    }
    val result = new Envelope
    if (!extent.isEmpty) result.putCoords(extent.getXMin, extent.getYMin, extent.getXMax, extent.getYMax)
    result
  }
}

/** Reading column values. */
private object SdeFeatureClass {

  private val utc = TimeZone.getTimeZone("UTC")

  def fromShape(bytes: Array[Byte]): core.Geometry =
    core.OperatorImportFromESRIShape.local().execute(0, core.Geometry.Type.Unknown, ByteBuffer.wrap(bytes))

  /** The value of column `column` as the JVM value of a field of `fieldType`. */
  def value(rs: ResultSet, column: Int, fieldType: Int): AnyRef = {
    val v = fieldType match {
      case `esriFieldTypeDate` => rs.getTimestamp(column, Calendar.getInstance(utc))
      case `esriFieldTypeGeometry` => Option(rs.getBytes(column)).map(b => CoreGeometry.fromCore(fromShape(b))).orNull
      case `esriFieldTypeBlob` => rs.getBytes(column)
      case _ => rs.getObject(column)
    }
    if (v == null) null
    else (fieldType, v) match {
      case (`esriFieldTypeSmallInteger`, n: Number) => Short.box(n.shortValue)
      case (`esriFieldTypeInteger` | `esriFieldTypeOID`, n: Number) => Int.box(n.intValue)
      case (`esriFieldTypeSingle`, n: Number) => Float.box(n.floatValue)
      case (`esriFieldTypeDouble`, n: Number) => Double.box(n.doubleValue)
      case _ => v
    }
  }
}
