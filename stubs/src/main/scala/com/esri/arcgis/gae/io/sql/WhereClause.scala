// Stand-in for the analytics engine's SQL where clause (com.esri.arcgis.gae.io.sql).
package com.esri.arcgis.gae.io.sql

import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.st.{Feature, FeatureSchema, MissingFieldsException}

import scala.util.Try

/**
 * A parsed SQL where clause over attribute fields. The grammar is the simple one of layer
 * queries: `AND`/`OR`/`NOT`, comparisons (`= <> != < <= > >=`), `IS [NOT] NULL`, `[NOT] IN (...)`,
 * `[NOT] LIKE` (`%` and `_`), `[NOT] BETWEEN ... AND ...`, arithmetic (`+ - * /`), parentheses,
 * numbers, `'strings'`, `TRUE`/`FALSE`, `DATE '...'`/`TIMESTAMP '...'`, and field names (plain or
 * in double quotes). A comparison with null is unknown, and a row passes only when the clause is
 * true.
 */
class WhereClause private(val sql: String, private val expr: SqlExpr) extends Serializable {

  /** The field names the clause reads, each once, as written. */
  lazy val fieldReferences: Seq[String] = expr.columns.distinct

  /**
   * A filter for features of `schema`; throws [[MissingFieldsException]] when the clause reads a
   * field the schema lacks (names are matched ignoring case).
   */
  def createFilter(schema: FeatureSchema): WhereFilter = {
    val names = schema.attributeNames.map(_.toLowerCase)
    val missing = fieldReferences.filter(f => !names.contains(f.toLowerCase))
    if (missing.nonEmpty) throw new MissingFieldsException(missing)
    new WhereFilter(expr, fieldReferences.map(f => f.toLowerCase -> names.indexOf(f.toLowerCase)).toMap)
  }

  /** The same clause with each field name spelled as in `names` (matched ignoring case). */
  def renamed(names: Seq[String]): WhereClause = {
    val spelling = names.map(n => n.toLowerCase -> n).toMap
    val newExpr = expr.mapColumns(c => spelling.getOrElse(c.toLowerCase, c))
    new WhereClause(newExpr.toSql, newExpr)
  }

  override def toString: String = sql
}

object WhereClause {

  /** Parses `sql`; a failure when it is not a where clause of the supported grammar. */
  def apply(sql: String): Try[WhereClause] = Try(new WhereClause(sql, new SqlParser(sql).parse()))
}

/** Keeps the features for which a where clause is true. */
class WhereFilter private[sql](expr: SqlExpr, indexes: Map[String, Int]) extends Serializable {

  def accepts(feature: Feature): Boolean =
    expr.eval(c => feature(indexes(c.toLowerCase))) == true

  def filterRDD(rdd: FeatureRDD): FeatureRDD = {
    val filter = this
    rdd.applyMetadata(rdd.filter(f => filter.accepts(f)))
  }
}
