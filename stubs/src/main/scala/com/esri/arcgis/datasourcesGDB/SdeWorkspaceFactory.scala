// Stand-in for the host's enterprise geodatabase workspaces (com.esri.arcgis.datasourcesGDB), on PostgreSQL through JDBC.
package com.esri.arcgis.datasourcesGDB

import java.sql.{Connection, DriverManager}

import com.esri.arcgis.geodatabase._
import com.esri.arcgis.geodatabase.esriDatasetType._
import com.esri.arcgis.geodatabase.esriFieldType._
import com.esri.arcgis.geometry.{IESRISpatialReferenceGEN2, ISpatialReference, TextSpatialReference}
import com.esri.arcgis.interop.AutomationException
import com.esri.arcgis.system.IUID

import scala.collection.mutable.ArrayBuffer

/** Opens workspaces on the relational data store's database from a connection string. */
class SdeWorkspaceFactory extends IWorkspaceFactory {
  /**
   * A workspace for a `URL=<JDBC URL>;USER=<user>;PASSWORD=<password>` connection string; it
   * connects when first used.
   */
  override def openFromString(connectionString: String, hWnd: Int): IWorkspace = new SdeWorkspace(connectionString)
}

/**
 * A geodatabase on a PostgreSQL database, as the geodatabase lays it out there:
 *  - a dataset is a table in the schema named after the connecting user (its owner), its name
 *    folded to lower case; column names are kept as given;
 *  - `sde.sde_table_registry` registers each dataset (registration id, table name, owner, object id
 *    column) and `sde.sde_layers` each feature class's shape column (geometry type code and
 *    spatial reference text);
 *  - each registration has its object id source: the one-row table `<owner>.i<id>` with the next
 *    free id, and the functions `<owner>.i<id>_get_ids(id type, count)`, giving `sql_code`,
 *    `o_base_id` and `o_num_obtained_ids`, and `<owner>.i<id>_return_ids(id type, base id, count)`,
 *    which takes back ids that end the newest reservation;
 *  - shapes are shape bytes in `bytea` columns, dates UTC `timestamp`s.
 * The registry tables are made when the first workspace on the database needs them.
 */
class SdeWorkspace(connectionString: String) extends IWorkspace2 with IFeatureWorkspace {
  import SdeWorkspace._

  private val settings: Map[String, String] =
    connectionString.split(";").map(_.trim).filter(_.nonEmpty).map { entry =>
      val at = entry.indexOf('=')
      if (at <= 0) throw new AutomationException(s"Bad connection string entry: $entry")
      entry.substring(0, at).trim.toUpperCase -> entry.substring(at + 1).trim
    }.toMap

  private def setting(key: String): String =
    settings.getOrElse(key, throw new AutomationException(s"The connection string names no $key"))

  private val url = setting("URL")
  private val user = setting("USER")
  private val password = settings.getOrElse("PASSWORD", "")

  /** The schema that holds the datasets: the user's name in lower case. */
  val owner: String = user.toLowerCase

  private var registryChecked = false

  /** Runs `f` on a new connection, in one transaction, and closes the connection. */
  private[datasourcesGDB] def transaction[T](f: Connection => T): T = {
    Class.forName("org.postgresql.Driver")
    val connection = DriverManager.getConnection(url, user, password)
    try {
      connection.setAutoCommit(false)
      if (!registryChecked) createRegistry(connection)
      val result = f(connection)
      connection.commit()
      registryChecked = true
      result
    } catch {
      case t: Throwable =>
        connection.rollback()
        throw t
    } finally connection.close()
  }

  override def isNameExists(datasetType: Int, name: String): Boolean = transaction { c =>
    registration(c, tableName(name)).exists { reg =>
      datasetType match {
        case `esriDTFeatureClass` => reg.shapeColumn.isDefined
        case `esriDTTable` => reg.shapeColumn.isEmpty
        case _ => false
      }
    }
  }

  override def createFeatureClass(name: String, fields: IFields, clsid: IUID, extClsid: IUID, featureType: Int,
                                  shapeFieldName: String, configKeyword: String): IFeatureClass = {
    create(name, fields, Some(shapeFieldName))
    openFeatureClass(name)
  }

  override def createTable(name: String, fields: IFields, clsid: IUID, extClsid: IUID, configKeyword: String): ITable = {
    create(name, fields, None)
    openTable(name)
  }

  override def openFeatureClass(name: String): IFeatureClass = open(name) match {
    case fc: SdeFeatureClass => fc
    case _ => throw new AutomationException(s"$name is not a feature class")
  }

  /** The dataset as a table (a feature class is a table too). */
  override def openTable(name: String): SdeTable = open(name)

  private def open(name: String): SdeTable = transaction { c =>
    val table = tableName(name)
    val reg = registration(c, table).getOrElse(throw new AutomationException(s"Dataset $name does not exist"))
    val database = query(c, "SELECT current_database()")(_.getString(1)).head
    val qualifiedName = s"$database.$owner.$table"
    val fields = readFields(c, table, reg)
    reg.shapeColumn match {
      case Some(shape) => new SdeFeatureClass(this, table, qualifiedName, fields, reg.oidColumn, shape)
      case None => new SdeTable(this, table, qualifiedName, fields, reg.oidColumn)
    }
  }

  /** The quoted name of a table of this workspace, for SQL. */
  private[datasourcesGDB] def sqlName(table: String): String = s"${quote(owner)}.${quote(table)}"

  /** The dataset's table, its registration and object id source dropped, in one transaction. */
  private[datasourcesGDB] def drop(table: String): Unit = transaction { c =>
    lock(c)
    val reg = registration(c, table).getOrElse(throw new AutomationException(s"Dataset $table does not exist"))
    val id = reg.registrationId
    execute(c, s"DROP TABLE IF EXISTS ${sqlName(table)}")
    execute(c, s"DROP FUNCTION IF EXISTS ${quote(owner)}.i${id}_get_ids(integer, bigint)")
    execute(c, s"DROP FUNCTION IF EXISTS ${quote(owner)}.i${id}_return_ids(integer, bigint, bigint)")
    execute(c, s"DROP TABLE IF EXISTS ${quote(owner)}.i$id")
    update(c, "DELETE FROM sde.sde_layers WHERE table_name = ? AND owner = ?", table, owner)
    update(c, "DELETE FROM sde.sde_table_registry WHERE registration_id = ?", Int.box(id))
  }

  private def create(name: String, fields: IFields, shapeFieldName: Option[String]): Unit = transaction { c =>
    lock(c)
    val table = tableName(name)
    if (registration(c, table).isDefined || tableExists(c, table))
      throw new AutomationException(s"Dataset $name already exists")
    val all = (0 until fields.getFieldCount).map(fields.getField)
    val oidField = all.find(_.getType == esriFieldTypeOID)
      .getOrElse(throw new AutomationException(s"Dataset $name has no object id field"))
    val shapeField = shapeFieldName.map { shapeName =>
      all.find(f => f.getType == esriFieldTypeGeometry && f.getName.equalsIgnoreCase(shapeName))
        .getOrElse(throw new AutomationException(s"Feature class $name has no geometry field $shapeName"))
    }
    val columns = all.map { f =>
      val notNull = if (f.getType == esriFieldTypeOID || !f.isNullable) " NOT NULL" else ""
      s"${quote(f.getName)} ${sqlType(f)}$notNull"
    }
    execute(c, s"CREATE SCHEMA IF NOT EXISTS ${quote(owner)}")
    execute(c, s"CREATE TABLE ${sqlName(table)} (${columns.mkString(", ")}, UNIQUE (${quote(oidField.getName)}))")

    val id = query(c, "SELECT coalesce(max(registration_id), 0) + 1 FROM sde.sde_table_registry")(_.getInt(1)).head
    update(c, "INSERT INTO sde.sde_table_registry (registration_id, table_name, owner, rowid_column) VALUES (?, ?, ?, ?)",
      Int.box(id), table, owner, oidField.getName)
    shapeField.foreach { shape =>
      val geometryDef = Option(shape.getGeometryDef)
      update(c, "INSERT INTO sde.sde_layers (table_name, owner, spatial_column, geometry_type, srtext) VALUES (?, ?, ?, ?, ?)",
        table, owner, shape.getName, Int.box(geometryDef.map(_.getGeometryType).getOrElse(0)),
        geometryDef.flatMap(d => Option(d.getSpatialReference)).map(spatialReferenceText).orNull)
    }

    // The object id source: the next free id, handed out in blocks.
    val ids = s"${quote(owner)}.i$id"
    execute(c, s"CREATE TABLE $ids (next_id bigint NOT NULL)")
    execute(c, s"INSERT INTO $ids VALUES (1)")
    execute(c,
      s"""CREATE FUNCTION ${quote(owner)}.i${id}_get_ids(integer, bigint,
         |  OUT sql_code integer, OUT o_base_id integer, OUT o_num_obtained_ids integer)
         |LANGUAGE sql AS $$$$
         |  UPDATE $ids SET next_id = next_id + greatest($$2, 0)
         |  RETURNING 0, (next_id - greatest($$2, 0))::integer, greatest($$2, 0)::integer
         |$$$$""".stripMargin)
    execute(c,
      s"""CREATE FUNCTION ${quote(owner)}.i${id}_return_ids(integer, bigint, bigint) RETURNS integer
         |LANGUAGE sql AS $$$$
         |  UPDATE $ids SET next_id = $$2 WHERE $$3 > 0 AND next_id = $$2 + $$3;
         |  SELECT 0
         |$$$$""".stripMargin)
  }

  private def tableExists(c: Connection, table: String): Boolean =
    query(c, "SELECT 1 FROM information_schema.tables WHERE table_schema = ? AND table_name = ?", owner, table)(_ => true)
      .nonEmpty

  private def registration(c: Connection, table: String): Option[Registration] =
    query(c,
      """SELECT r.registration_id, r.rowid_column, l.spatial_column, l.geometry_type, l.srtext
        |FROM sde.sde_table_registry r
        |LEFT JOIN sde.sde_layers l ON l.table_name = r.table_name AND l.owner = r.owner
        |WHERE r.table_name = ? AND r.owner = ?""".stripMargin, table, owner) { rs =>
      Registration(rs.getInt(1), rs.getString(2), Option(rs.getString(3)), rs.getInt(4), Option(rs.getString(5)))
    }.headOption

  /** The table's fields in column order, typed from the column types and the registration. */
  private def readFields(c: Connection, table: String, reg: Registration): Fields = {
    val fields = new Fields
    query(c,
      """SELECT column_name, data_type, character_maximum_length, is_nullable FROM information_schema.columns
        |WHERE table_schema = ? AND table_name = ? ORDER BY ordinal_position""".stripMargin, owner, table) { rs =>
      (rs.getString(1), rs.getString(2), rs.getInt(3), rs.getString(4) == "YES")
    }.foreach { case (name, dataType, length, nullable) =>
      val field = new Field
      field.setName(name)
      field.setIsNullable(nullable)
      field.setLength(length)
      field.setType(
        if (name == reg.oidColumn) esriFieldTypeOID
        else if (reg.shapeColumn.contains(name)) {
          val geometryDef = new GeometryDef
          geometryDef.setGeometryType(reg.geometryType)
          geometryDef.setSpatialReferenceByRef(reg.spatialReference.map(new TextSpatialReference(_)).orNull)
          field.setGeometryDefByRef(geometryDef)
          esriFieldTypeGeometry
        } else fieldType(dataType, s"$table.$name"))
      fields.addField(field)
    }
    fields
  }
}

/** SQL helpers of the workspace stand-in. */
object SdeWorkspace {

  /** A dataset's registration, with its shape column when it is a feature class. */
  private[datasourcesGDB] case class Registration(registrationId: Int, oidColumn: String, shapeColumn: Option[String],
                                                  geometryType: Int, spatialReference: Option[String])

  /** The table of a dataset name, which may be qualified (`database.owner.table`): in lower case. */
  private[datasourcesGDB] def tableName(name: String): String = name.split('.').last.trim.toLowerCase

  private[datasourcesGDB] def quote(identifier: String): String = "\"" + identifier.replace("\"", "\"\"") + "\""

  private def spatialReferenceText(sref: ISpatialReference): String = sref match {
    case gen2: IESRISpatialReferenceGEN2 =>
      val text = new Array[String](1)
      gen2.exportToESRISpatialReference2(text, new Array[Int](1))
      text(0)
    case other => throw new AutomationException(s"Cannot store spatial reference $other")
  }

  private def sqlType(field: IField): String = field.getType match {
    case `esriFieldTypeSmallInteger` => "smallint"
    case `esriFieldTypeInteger` | `esriFieldTypeOID` => "integer"
    case `esriFieldTypeSingle` => "real"
    case `esriFieldTypeDouble` => "double precision"
    case `esriFieldTypeString` => if (field.getLength > 0) s"varchar(${math.min(field.getLength, 10485760)})" else "text"
    case `esriFieldTypeDate` => "timestamp"
    case `esriFieldTypeGeometry` | `esriFieldTypeBlob` => "bytea"
    case other => throw new UnsupportedOperationException(s"Field type $other (${field.getName}) is not supported in a geodatabase table")
  }

  private def fieldType(sqlType: String, column: String): Int = sqlType match {
    case "smallint" => esriFieldTypeSmallInteger
    case "integer" => esriFieldTypeInteger
    case "real" => esriFieldTypeSingle
    case "double precision" => esriFieldTypeDouble
    case "character varying" | "text" => esriFieldTypeString
    case "timestamp without time zone" => esriFieldTypeDate
    case "bytea" => esriFieldTypeBlob
    case other => throw new AutomationException(s"Column $column has type $other, which no field type has")
  }

  /** Serializes the registry's changes between sessions (table creation and id assignment). */
  private def lock(c: Connection): Unit = query(c, "SELECT pg_advisory_xact_lock(7250713)")(_ => ())

  /** The registry tables, made if absent. */
  private def createRegistry(c: Connection): Unit = {
    lock(c)
    execute(c, "CREATE SCHEMA IF NOT EXISTS sde")
    execute(c,
      """CREATE TABLE IF NOT EXISTS sde.sde_table_registry (registration_id integer PRIMARY KEY,
        |table_name varchar(128) NOT NULL, owner varchar(32) NOT NULL, rowid_column varchar(128) NOT NULL,
        |UNIQUE (table_name, owner))""".stripMargin)
    execute(c,
      """CREATE TABLE IF NOT EXISTS sde.sde_layers (table_name varchar(128) NOT NULL, owner varchar(32) NOT NULL,
        |spatial_column varchar(128) NOT NULL, geometry_type integer NOT NULL, srtext text,
        |PRIMARY KEY (table_name, owner))""".stripMargin)
  }

  private def execute(c: Connection, sql: String): Unit = {
    val statement = c.createStatement()
    try statement.execute(sql) finally statement.close()
  }

  private def update(c: Connection, sql: String, args: AnyRef*): Int = {
    val statement = c.prepareStatement(sql)
    try {
      args.zipWithIndex.foreach { case (arg, i) => statement.setObject(i + 1, arg) }
      statement.executeUpdate()
    } finally statement.close()
  }

  /** Each row of the query, read by `read`. */
  def query[T](c: Connection, sql: String, args: AnyRef*)(read: java.sql.ResultSet => T): Seq[T] = {
    val statement = c.prepareStatement(sql)
    try {
      args.zipWithIndex.foreach { case (arg, i) => statement.setObject(i + 1, arg) }
      val rs = statement.executeQuery()
      val rows = ArrayBuffer[T]()
      while (rs.next()) rows += read(rs)
      rows
    } finally statement.close()
  }
}
