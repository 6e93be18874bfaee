// Stand-in for the analytics engine's relational feature writer (com.esri.arcgis.gae.io.datastore).
package com.esri.arcgis.gae.io.datastore

import java.sql.{Connection, PreparedStatement, Types}

import com.esri.arcgis.gae.rdd.FeatureMetadata
import com.esri.arcgis.st.Feature
import com.esri.arcgis.st.time.{Instant, Interval, TimeType}

/**
 * Writes features into the table `datasetName` of a relational data store over JDBC, in one
 * transaction (opened by the first feature): the object id, the attributes of `metadata` into the
 * columns of the same names (matched ignoring case), the time into the time columns and the
 * geometry as shape bytes into the shape column. The special columns are those
 * `specialColumnInfo` names; without it, the object id and shape columns of the table's
 * registration, and for time the timestamp columns that hold no attribute, in table order (start,
 * then end). With `batchSize`, rows are sent in batches of that size; once a batch fails, each
 * later feature is sent on its own, so the caller can write the failed batch again feature by
 * feature. Each send that fails is undone alone, leaving the transaction usable. Made on the
 * executors, one per partition.
 */
class DataStoreFeatureWriter(val datasetName: String,
                             val metadata: FeatureMetadata,
                             val connInfo: DataStoreConnInfo,
                             val specialColumnInfo: Option[SpecialColumnInfo] = None,
                             val batchSize: Option[Int] = None) {

  private var connection: Connection = _
  private var statement: PreparedStatement = _
  /** Each insert parameter: its column and how to take its value from a feature and its id. */
  private var parameters: Seq[(TableColumn, (Feature, Long) => Any)] = Nil
  private var batching = batchSize.exists(_ > 1)
  private var batched = 0

  /** Writes (or buffers) one feature under object id `id`. */
  def writeFeature(feature: Feature, id: Long): Unit = {
    open()
    parameters.zipWithIndex.foreach { case ((column, value), i) => bind(i + 1, column, value(feature, id)) }
    if (batching) {
      statement.addBatch()
      batched += 1
      if (batched >= batchSize.get) flush()
    } else undoneOnFailure(statement.executeUpdate())
  }

  /** Sends the buffered features. */
  def flush(): Unit = if (batched > 0) {
    batched = 0
    try undoneOnFailure(statement.executeBatch())
    catch {
      case t: Throwable =>
        statement.clearBatch()
        batching = false
        throw t
    }
  }

  /** Sends what is buffered and commits. */
  def commit(): Unit = if (connection != null) {
    flush()
    connection.commit()
  }

  def rollback(): Unit = if (connection != null) {
    batched = 0
    statement.clearBatch()
    connection.rollback()
  }

  def close(): Unit = if (connection != null) {
    try statement.close() finally connection.close()
    connection = null
  }

  private def undoneOnFailure[T](send: => T): T = {
    val savepoint = connection.setSavepoint()
    try {
      val result = send
      connection.releaseSavepoint(savepoint)
      result
    } catch {
      case t: Throwable =>
        connection.rollback(savepoint)
        throw t
    }
  }

  private def open(): Unit = if (connection == null) {
    connection = DataStoreTable.connect(connInfo)
    try {
      connection.setAutoCommit(false)
      val table = DataStoreTable.read(connection, datasetName, connInfo.user)
      parameters = plan(table)
      val names = parameters.map { case (column, _) => DataStoreTable.quote(column.name) }
      statement = connection.prepareStatement(
        s"INSERT INTO ${table.sqlName} (${names.mkString(", ")}) VALUES (${names.map(_ => "?").mkString(", ")})")
    } catch {
      case t: Throwable =>
        connection.close()
        connection = null
        throw t
    }
  }

  private def plan(table: DataStoreTable): Seq[(TableColumn, (Feature, Long) => Any)] = {
    def named(name: Option[String], what: String): TableColumn = {
      val n = name.getOrElse(throw new IllegalArgumentException(s"Table $datasetName has no $what column"))
      table.column(n).getOrElse(throw new IllegalArgumentException(s"Table $datasetName has no $what column $n"))
    }
    val special = specialColumnInfo
    val oid = named(special.flatMap(s => Option(s.oidCol)).orElse(table.oidColumn), "object id")
    val attributes = metadata.schema.fields.toSeq.zipWithIndex.map { case (field, i) =>
      named(Some(field.name), "attribute") -> ((f: Feature, _: Long) => f.attributes(i))
    }
    val shape = metadata.geometryType.map { _ =>
      named(special.flatMap(s => Option(s.geometryCol)).orElse(table.shapeColumn), "shape") ->
        ((f: Feature, _: Long) => DataStoreTable.toShape(f.geometry))
    }
    val timeCount = metadata.timeType match {
      case Some(TimeType.Interval) => 2
      case Some(TimeType.Instant) => 1
      case _ => 0
    }
    val taken = (oid +: attributes.map(_._1)).map(_.name.toLowerCase).toSet ++ shape.map(_._1.name.toLowerCase)
    val unnamedTimes = table.columns.filter(c => c.isTimestamp && !taken.contains(c.name.toLowerCase))
    val timeNames = special.map(s => Seq(s.startTime, s.endTime)).getOrElse(Seq(null, null))
    val times = (0 until timeCount).map { i =>
      val column = Option(timeNames(i)).map(n => named(Some(n), "time"))
        .getOrElse(unnamedTimes.lift(i).getOrElse(throw new IllegalArgumentException(s"Table $datasetName has no time column")))
      column -> ((f: Feature, _: Long) => (f.time, i) match {
        case (t: Instant, 0) => t.milliseconds
        case (t: Interval, 0) => t.start.milliseconds
        case (t: Interval, 1) => t.end.milliseconds
        case _ => null
      })
    }
    Seq(oid -> ((_: Feature, id: Long) => id)) ++ attributes ++ times ++ shape
  }

  /** Binds a value as the column's SQL type takes it (dates in UTC); null as SQL null. */
  private def bind(index: Int, column: TableColumn, value: Any): Unit = (value, column.sqlType) match {
    case (null, _) => statement.setNull(index, Types.NULL)
    case (v, _) if column.isTimestamp =>
      statement.setTimestamp(index, DataStoreTable.toTimestamp(v), DataStoreTable.utcCalendar)
    case (n: Number, "smallint") => statement.setShort(index, n.shortValue)
    case (n: Number, "integer") => statement.setInt(index, n.intValue)
    case (n: Number, "bigint") => statement.setLong(index, n.longValue)
    case (n: Number, "real") => statement.setFloat(index, n.floatValue)
    case (n: Number, "double precision") => statement.setDouble(index, n.doubleValue)
    case (b: Array[Byte], _) => statement.setBytes(index, b)
    case (v, "character varying" | "text") => statement.setString(index, v.toString)
    case (v, _) => statement.setObject(index, v)
  }
}
