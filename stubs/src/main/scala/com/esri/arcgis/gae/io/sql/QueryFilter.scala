// Stand-in for the analytics engine's layer query filter (com.esri.arcgis.gae.io.sql).
package com.esri.arcgis.gae.io.sql

import com.esri.arcgis.st.geometry.MapEnvelope
import com.esri.arcgis.st.time.Interval
import com.esri.arcgis.st.{FeatureSchema, MissingFieldsException}

/** Which attribute fields a reader returns: all of them, or some. */
sealed abstract class FieldFilter extends Serializable {

  /** The fields asked for, or None for all fields. */
  def someFields: Option[Seq[String]]

  /** A filter that also returns `fields`. */
  def withUnioned(fields: Seq[String]): FieldFilter
}

/** All fields. */
case object AllFields extends FieldFilter {
  def someFields: Option[Seq[String]] = None
  def withUnioned(fields: Seq[String]): FieldFilter = this
}

/** The fields `fields` only. */
case class SomeFields(fields: Seq[String]) extends FieldFilter {
  def someFields: Option[Seq[String]] = Some(fields)
  def withUnioned(more: Seq[String]): FieldFilter =
    SomeFields(fields ++ more.filterNot(m => fields.exists(_.equalsIgnoreCase(m))).distinct)
}

object FieldFilter {

  val all: FieldFilter = AllFields

  def apply(fields: Seq[String]): FieldFilter = SomeFields(fields)

  /** From a comma-separated field list; null, empty or `*` mean all fields. */
  def apply(subFields: String): FieldFilter = {
    val fields = Option(subFields).map(_.split(",").map(_.trim).filter(_.nonEmpty).toSeq).getOrElse(Nil)
    if (fields.isEmpty || fields.contains("*")) AllFields else SomeFields(fields)
  }
}

/**
 * What to read of a layer: the fields, the rows a where clause accepts, the features within an
 * extent and the features within a time interval (each optional).
 */
case class QueryFilter(fieldFilter: FieldFilter = FieldFilter.all,
                       whereClause: Option[WhereClause] = None,
                       filterExtent: Option[MapEnvelope] = None,
                       filterInterval: Option[Interval] = None) {

  private def fieldsRead: Seq[String] = fieldFilter.someFields.getOrElse(Nil) ++ whereClause.map(_.fieldReferences).getOrElse(Nil)

  /** Throws [[MissingFieldsException]] naming the fields read that `schema` lacks (ignoring case). */
  def validateAgainstSchema(schema: FeatureSchema): Unit = {
    val names = schema.attributeNames.map(_.toLowerCase)
    val missing = fieldsRead.filter(f => !names.contains(f.toLowerCase)).distinct
    if (missing.nonEmpty) throw new MissingFieldsException(missing)
  }

  /** The filter with its field names spelled as in `schema` (matched ignoring case). */
  def getNormalizedToSchema(schema: FeatureSchema): QueryFilter = {
    val names = schema.attributeNames
    def spell(f: String) = names.find(_.equalsIgnoreCase(f)).getOrElse(f)
    copy(
      fieldFilter = fieldFilter.someFields.fold(fieldFilter)(fields => SomeFields(fields.map(spell))),
      whereClause = whereClause.map(_.renamed(names)))
  }

  def debugString: String =
    s"QueryFilter(fields=${fieldFilter.someFields.map(_.mkString(",")).getOrElse("*")}, " +
      s"where=${whereClause.map(_.sql).getOrElse("")}, extent=${filterExtent.getOrElse("")}, " +
      s"interval=${filterInterval.getOrElse("")})"
}

object QueryFilter {

  def builder: Builder = new Builder

  /** Collects the parts of a filter; each setter changes this builder. */
  class Builder {
    private var filter = QueryFilter()

    /** Sets the where clause; throws when `sql` does not parse. */
    def where(sql: String): Builder = {
      filter = filter.copy(whereClause = Some(WhereClause(sql).get))
      this
    }

    def extent(extent: MapEnvelope): Builder = {
      filter = filter.copy(filterExtent = Option(extent))
      this
    }

    def build: QueryFilter = filter
  }
}
