// Stand-in for the analytics engine's relational data store reader (com.esri.arcgis.gae.io.datastore).
package com.esri.arcgis.gae.io.datastore

import java.sql.{Connection, PreparedStatement, ResultSet}

import com.esri.arcgis.gae.GAContext
import com.esri.arcgis.gae.io.sql.QueryFilter
import com.esri.arcgis.gae.rdd.{FeatureMetadata, FeatureRDD}
import com.esri.arcgis.st.geometry.{Geometry, ImplicitSpatialReferenceOps, Projection, SpatialReference}
import com.esri.arcgis.st.time.{Instant, Interval, Time, TimeType}
import com.esri.arcgis.st.{Feature, MissingFieldsException}
import com.esri.core.geometry.{Envelope, OperatorIntersects}
import org.apache.spark.sql.types._
import org.apache.spark.{Partition, TaskContext}

/** One slice of the table: the rows whose object id modulo `count` is `index`. */
private[datastore] case class DataStoreTablePartition(index: Int, count: Int) extends Partition

/** What to select from the table: its SQL name and the column of each value read. */
private[datastore] case class DataStoreReadPlan(sqlName: String, attributeColumns: Seq[String], oidColumn: Option[String],
                                                shapeColumn: Option[String], startColumn: Option[String],
                                                endColumn: Option[String])

/**
 * The features of table `tableName` (`table`, `owner.table` or `database.owner.table`) of a
 * relational data store that `queryFilter` selects, read over JDBC in `numParts` partitions (by
 * object id): the attributes of `layerMetadata` from the columns of the same names (matched
 * ignoring case), restricted to the filter's fields; the geometry (shape bytes) and time from
 * the special columns (without an object id or shape column name, those of the table's
 * registration). The geometry is stored in the spatial reference `sdesrid` (a well-known id), and
 * given in the layer's spatial reference. The where clause, extent and time interval of the filter
 * are applied to the rows read.
 */
class DataStoreFeatureRDD(ga: GAContext,
                          val tableName: String,
                          val queryFilter: QueryFilter,
                          val specialColumnInfo: SpecialColumnInfo,
                          layerMetadata: FeatureMetadata,
                          val connInfo: DataStoreConnInfo,
                          val numParts: Option[Int] = None,
                          val sdesrid: Option[Int] = None) extends FeatureRDD(ga, Nil) {

  private val layerFields = layerMetadata.schema.fields.toSeq

  /** The indexes of the layer's fields that are returned. */
  private val selected: Seq[Int] = queryFilter.fieldFilter.someFields match {
    case Some(names) => layerFields.indices.filter(i => names.exists(_.equalsIgnoreCase(layerFields(i).name)))
    case None => layerFields.indices
  }

  override val metadata: FeatureMetadata = layerMetadata.copy(schema = StructType(selected.map(layerFields(_))))

  /** Resolved on the driver, against the table's columns. */
  private lazy val plan: DataStoreReadPlan = {
    val c = DataStoreTable.connect(connInfo)
    val table = try DataStoreTable.read(c, tableName, connInfo.user) finally c.close()
    def column(name: String) = table.column(name).map(_.name)
    val attributeColumns = layerFields.map(f => column(f.name))
    val missing = layerFields.zip(attributeColumns).collect { case (f, None) => f.name }
    if (missing.nonEmpty) throw new MissingFieldsException(missing)
    val special = Option(specialColumnInfo)
    def specialColumn(name: SpecialColumnInfo => String) = special.flatMap(s => Option(name(s))).flatMap(column)
    DataStoreReadPlan(table.sqlName, attributeColumns.flatten,
      specialColumn(_.oidCol).orElse(table.oidColumn),
      if (layerMetadata.geometryType.isEmpty) None else specialColumn(_.geometryCol).orElse(table.shapeColumn),
      if (layerMetadata.timeType.isEmpty) None else specialColumn(_.startTime),
      if (layerMetadata.timeType.contains(TimeType.Interval)) specialColumn(_.endTime) else None)
  }

  override protected def getPartitions: Array[Partition] = {
    val count = if (plan.oidColumn.isDefined) math.max(numParts.getOrElse(1), 1) else 1
    Array.tabulate[Partition](count)(DataStoreTablePartition(_, count))
  }

  override def compute(split: Partition, context: TaskContext): Iterator[Feature] = {
    val part = split.asInstanceOf[DataStoreTablePartition]
    val p = plan
    val q = DataStoreTable.quote _
    val columns = (p.attributeColumns ++ p.shapeColumn ++ p.startColumn ++ p.endColumn).map(q)
    val slice = p.oidColumn.filter(_ => part.count > 1).map(oid => s" WHERE mod(${q(oid)}, ${part.count}) = ${part.index}")
      .getOrElse("")
    val order = p.oidColumn.map(oid => s" ORDER BY ${q(oid)}").getOrElse("")
    val sql = s"SELECT ${if (columns.isEmpty) "1" else columns.mkString(", ")} FROM ${p.sqlName}$slice$order"

    val connection: Connection = DataStoreTable.connect(connInfo)
    var statement: PreparedStatement = null
    def close(): Unit = try if (statement != null) statement.close() finally connection.close()
    context.addTaskCompletionListener[Unit](_ => if (!connection.isClosed) close())
    connection.setAutoCommit(false)
    statement = connection.prepareStatement(sql)
    statement.setFetchSize(1000)
    val rs = statement.executeQuery()

    val shapeAt = p.attributeColumns.length + 1
    val startAt = shapeAt + p.shapeColumn.size
    val endAt = startAt + p.startColumn.size
    val storedSref = sdesrid.filter(_ > 0).map(SpatialReference(_))
    val layerSref = layerMetadata.sref
    val where = queryFilter.whereClause.map(_.createFilter(FeatureMetadata.toFeatureSchema(layerMetadata)))
    val extent = queryFilter.filterExtent.map { mapEnvelope =>
      val envelope = mapEnvelope.getGeometry
      val projected = (Option(mapEnvelope.getSpatialReference), layerSref) match {
        case (Some(from), Some(to)) if differ(from, to) => Projection.project(envelope, from, to)
        case _ => envelope
      }
      val bounds = new Envelope()
      projected.queryEnvelope(bounds)
      bounds
    }
    val interval = queryFilter.filterInterval

    def read(): Feature = {
      val attributes = layerFields.indices.map(i => value(rs, i + 1, layerFields(i).dataType)).toArray[Any]
      val geometry = p.shapeColumn.flatMap(_ => Option(rs.getBytes(shapeAt))).map { bytes =>
        val g = Geometry.fromEsriShape(bytes)
        (storedSref, layerSref) match {
          case (Some(from), Some(to)) if differ(from, to) => Projection.project(g, from, to)
          case _ => g
        }
      }.orNull
      val start = p.startColumn.flatMap(_ => Option(rs.getTimestamp(startAt, DataStoreTable.utcCalendar)))
      val end = p.endColumn.flatMap(_ => Option(rs.getTimestamp(endAt, DataStoreTable.utcCalendar)))
      val time: Time = (start, layerMetadata.timeType) match {
        case (Some(s), Some(TimeType.Interval)) => Interval(Instant(s), Instant(end.getOrElse(s)))
        case (Some(s), _) => Instant(s)
        case _ => null
      }
      Feature(attributes, geometry, time)
    }

    def accepted(f: Feature): Boolean =
      where.forall(_.accepts(f)) &&
        extent.forall(e => f.geometry != null && !f.geometry.isEmpty && OperatorIntersects.local().execute(f.geometry, e, null, null)) &&
        interval.forall(i => f.time match {
          case t: Instant => t.milliseconds >= i.start.milliseconds && t.milliseconds <= i.end.milliseconds
          case t: Interval => t.start.milliseconds <= i.end.milliseconds && t.end.milliseconds >= i.start.milliseconds
          case _ => false
        })

    val rows = new Iterator[Feature] {
      private var ahead = false
      private var more = true

      override def hasNext: Boolean = {
        if (!ahead && more) {
          more = rs.next()
          ahead = true
          if (!more) close()
        }
        more
      }

      override def next(): Feature = {
        if (!hasNext) throw new NoSuchElementException("end of table")
        ahead = false
        read()
      }
    }
    val selectedIndexes = selected.toArray
    rows.filter(accepted).map(f => f.copyFeature(attributes = selectedIndexes.map(f.attributes(_))))
  }

  private def differ(a: SpatialReference, b: SpatialReference): Boolean = {
    a.getID > 0 && b.getID > 0 && a.getLatestID != b.getLatestID
  }

  /** The column's value as the Spark type takes it; dates in UTC. */
  private def value(rs: ResultSet, column: Int, dataType: DataType): Any = dataType match {
    case TimestampType => rs.getTimestamp(column, DataStoreTable.utcCalendar)
    case DateType => Option(rs.getTimestamp(column, DataStoreTable.utcCalendar)).map(t => new java.sql.Date(t.getTime)).orNull
    case _ => (rs.getObject(column), dataType) match {
      case (null, _) => null
      case (n: Number, ByteType) => n.byteValue
      case (n: Number, ShortType) => n.shortValue
      case (n: Number, IntegerType) => n.intValue
      case (n: Number, LongType) => n.longValue
      case (n: Number, FloatType) => n.floatValue
      case (n: Number, DoubleType) => n.doubleValue
      case (v, StringType) => v.toString
      case (v, _) => v
    }
  }
}

object DataStoreFeatureRDD {
  def apply(ga: GAContext, tableName: String, queryFilter: QueryFilter, specialColumnInfo: SpecialColumnInfo,
            metadata: FeatureMetadata, connInfo: DataStoreConnInfo, numParts: Option[Int] = None,
            sdesrid: Option[Int] = None): DataStoreFeatureRDD =
    new DataStoreFeatureRDD(ga, tableName, queryFilter, specialColumnInfo, metadata, connInfo, numParts, sdesrid)
}
