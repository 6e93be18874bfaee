// Stand-in for the analytics engine's relational table access (com.esri.arcgis.gae.io.datastore): what its reader and writer share.
package com.esri.arcgis.gae.io.datastore

import java.sql.{Connection, DriverManager, Timestamp}
import java.util.{Calendar, TimeZone}

import com.esri.arcgis.st.geometry.Geometry
import com.esri.core.geometry.{OperatorExportToESRIShape, ShapeExportFlags}

/** A column of a data store table and its SQL type (as `information_schema` names it). */
private[datastore] case class TableColumn(name: String, sqlType: String) {
  def isTimestamp: Boolean = sqlType.startsWith("timestamp")
}

/**
 * A table of a relational data store, in the geodatabase's layout: the table in its owner's
 * schema, shapes as shape bytes, dates as UTC timestamps; `oidColumn` and `shapeColumn` are
 * those its geodatabase registration names (`sde.sde_table_registry`, `sde.sde_layers`), if any.
 */
private[datastore] case class DataStoreTable(owner: String, table: String, columns: Seq[TableColumn],
                                             oidColumn: Option[String], shapeColumn: Option[String]) {

  def sqlName: String = s"${DataStoreTable.quote(owner)}.${DataStoreTable.quote(table)}"

  /** The column with the name: spelled the same, else ignoring case. */
  def column(name: String): Option[TableColumn] =
    Option(name).flatMap(n => columns.find(_.name == n).orElse(columns.find(_.name.equalsIgnoreCase(n))))
}

private[datastore] object DataStoreTable {

  val utc: TimeZone = TimeZone.getTimeZone("UTC")

  def utcCalendar: Calendar = Calendar.getInstance(utc)

  def connect(connInfo: DataStoreConnInfo): Connection = {
    Class.forName(connInfo.driver)
    DriverManager.getConnection(connInfo.url, connInfo.user, connInfo.password)
  }

  def quote(identifier: String): String = "\"" + identifier.replace("\"", "\"\"") + "\""

  /**
   * The table named `name` (`table`, `owner.table` or `database.owner.table`; the owner defaults to
   * `user`), read from the database; throws when it does not exist.
   */
  def read(c: Connection, name: String, user: String): DataStoreTable = {
    val parts = name.split('.').map(_.trim)
    val table = parts.last.toLowerCase
    val owner = (if (parts.length > 1) parts(parts.length - 2) else user).toLowerCase
    val columns = query(c,
      """SELECT column_name, data_type FROM information_schema.columns
        |WHERE table_schema = ? AND table_name = ? ORDER BY ordinal_position""".stripMargin, owner, table) { rs =>
      TableColumn(rs.getString(1), rs.getString(2))
    }
    if (columns.isEmpty) throw new IllegalArgumentException(s"The data store has no table $name")
    val registered = query(c, "SELECT to_regclass('sde.sde_table_registry') IS NOT NULL")(_.getBoolean(1)).head
    val oidColumn = if (!registered) None else query(c,
      "SELECT rowid_column FROM sde.sde_table_registry WHERE table_name = ? AND owner = ?", table, owner)(_.getString(1))
      .headOption
    val layers = query(c, "SELECT to_regclass('sde.sde_layers') IS NOT NULL")(_.getBoolean(1)).head
    val shapeColumn = if (!layers) None else query(c,
      "SELECT spatial_column FROM sde.sde_layers WHERE table_name = ? AND owner = ?", table, owner)(_.getString(1))
      .headOption
    DataStoreTable(owner, table, columns, oidColumn, shapeColumn)
  }

  /** shape bytes of a geometry; null for none. */
  def toShape(geometry: Geometry): Array[Byte] =
    if (geometry == null) null
    else {
      val buffer = OperatorExportToESRIShape.local().execute(ShapeExportFlags.ShapeExportDefaults, geometry)
      val bytes = new Array[Byte](buffer.remaining())
      buffer.get(bytes)
      bytes
    }

  /** Epoch milliseconds of a time value (a date, an instant or a number of milliseconds); null for none. */
  def toTimestamp(value: Any): Timestamp = value match {
    case null => null
    case t: Timestamp => t
    case d: java.util.Date => new Timestamp(d.getTime)
    case i: java.time.Instant => Timestamp.from(i)
    case n: Number => new Timestamp(n.longValue)
    case other => throw new IllegalArgumentException(s"Not a date: $other")
  }

  def query[T](c: Connection, sql: String, args: AnyRef*)(read: java.sql.ResultSet => T): Seq[T] =
    com.esri.arcgis.datasourcesGDB.SdeWorkspace.query(c, sql, args: _*)(read)
}
