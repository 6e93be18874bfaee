// Stand-in for the analytics engine's data store naming rules (com.esri.arcgis.gae.io.util).
package com.esri.arcgis.gae.io.util

import org.apache.spark.sql.types.StructType

import scala.collection.mutable
import scala.util.{Failure, Success, Try}

/**
 * The naming rules of a data store: `datasetRule` for dataset names, `fieldRule` for field names.
 */
case class SchemaRules(datasetRule: IdentRule, fieldRule: IdentRule) {

  /** Success when every name is accepted and no two are equal ignoring case. */
  def validateFieldNames(names: Seq[String]): Try[Unit] = {
    names.map(fieldRule.validate).collectFirst { case Failure(e) => e } match {
      case Some(e) => Failure(e)
      case None =>
        names.groupBy(_.toLowerCase).collectFirst { case (_, same) if same.size > 1 => same.head } match {
          case Some(name) => Failure(new IllegalArgumentException(s"Duplicate field name '$name'"))
          case None => Success(())
        }
    }
  }

  /** The schema with each field renamed to an accepted name, unique ignoring case, in the same order. */
  def rewriteSchema(schema: StructType): StructType = {
    val used = mutable.Set[String]()
    StructType(schema.fields.map { field =>
      val base = fieldRule.validate(field.name).getOrElse(fieldRule.rewrite(field.name))
      val name = Iterator(base).++(Iterator.from(1).map(i => withSuffix(fieldRule, base, s"_$i")))
        .find(n => !used.contains(n.toLowerCase)).get
      used += name.toLowerCase
      field.copy(name = name)
    })
  }

  /** An accepted dataset name made from `name`, with `_<increment>` at its end when given. */
  def rewriteDatasetName(name: String, increment: Option[Int]): String = {
    val base = datasetRule.rewrite(name)
    increment.fold(base)(i => withSuffix(datasetRule, base, s"_$i"))
  }

  private def withSuffix(rule: IdentRule, base: String, suffix: String): String =
    rule.maxLength.fold(base + suffix)(n => base.take(math.max(0, n - suffix.length)) + suffix)
}
