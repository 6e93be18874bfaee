package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.gp.ClientMessages._
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.gae.util.GPUtil._
import com.esri.arcgis.st.geometry.GeometryType.{MultiPoint, Point, Polygon, Polyline}
import com.esri.arcgis.st.geometry.{Distance, GeometryType}
import com.esri.arcgis.st.stats.SummaryStatistic
import com.esri.arcgis.st.time.TimeType

import scala.util.{Failure, Success, Try}

/** Restricts the values of an input parameter. */
trait Domain[T] {
  def validateUnsafe(param: InputParam[_], value: Any, allArgs: Map[InputParam[_], Option[Any]]): Try[T] =
    // Generic types are erased at runtime, so these casts never fail here; a mismatched value only
    // fails later, with a ClassCastException, once validate uses it as T.
    validate(param.asInstanceOf[InputParam[T]], value.asInstanceOf[T], allArgs)

  /**
    * Returns Success if the value is valid, otherwise Failure.
    * @param param I/O parameter
    * @param value Value to validate
    * @param allArgs All the arguments that are about to be passed to the GP tool execute method
    * @return
    */
  def validate(param: InputParam[T], value: T, allArgs: Map[InputParam[_], Option[Any]]): Try[T]

  /**
    * @return New Domain that only triggers validation if all the given parameters are defined
    */
  def ifDefined(params: InputParam[_]*): Domain[T] =
    ConditionalDomain(this, params)
}

/**
  * Triggers validation only if all the given parameters are defined.
  * @param domain Domain to use for validation
  * @param ifDefined Other input parameters to check for definition
  */
case class ConditionalDomain[T](domain: Domain[T], ifDefined: Seq[InputParam[_]] = Nil) extends Domain[T] {
  override def validate(param: InputParam[T], value: T, allArgs: Map[InputParam[_], Option[Any]]): Try[T] = {
    // A parameter missing from allArgs and one mapped to None both count as undefined. With an
    // empty ifDefined list, forall is true, so validation always runs.
    if (ifDefined.forall(p => allArgs.isDefinedAt(p) && allArgs(p).isDefined)) {
      domain.validate(param, value, allArgs)
    } else {
      Success(value)
    }
  }

  /**
    * @return New Domain that only triggers validation if all the given parameters are defined
    */
  override def ifDefined(params: InputParam[_]*): Domain[T] =
    // Replaces the condition list instead of adding to it, and keeps the same inner domain rather
    // than wrapping this one again.
    copy(ifDefined = params)
}

/**
  * Only allow datasets with certain geometry types.
  * @param types Allowable types
  * @param typeIsRequired When true, the FeatureRDD must have a defined geometry type
  */
case class GeometryTypeDomain(types: Seq[GeometryType], typeIsRequired: Boolean) extends Domain[FeatureRDD] {
  override def validate(param: InputParam[FeatureRDD], value: FeatureRDD, allArgs: Map[InputParam[_], Option[Any]]): Try[FeatureRDD] =
    (value.featureSchema.geometryType, typeIsRequired) match {
      // A defined type outside the list fails whatever typeIsRequired says. A missing type fails
      // only when it is required.
      case (Some(t), _) if !types.contains(t) => INVALID_DATASET_GEOMETRY_TYPE(param.name, types, t).asFailure
      case (None, true) => GEOMETRY_REQUIRED(param.name).asFailure
      case _ => Success(value)
    }
}
object GeometryTypeDomain {
  /**
   * Accepts all four geometry types, so it only rejects datasets whose schema has no geometry
   * type.
   */
  val anyGeometryRequired = GeometryTypeDomain(Seq(Point, MultiPoint, Polyline, Polygon), true)
}

/**
  * Only allow datasets with certain time types.
  * @param types Allowable types
  * @param typeIsRequired When true, the FeatureRDD must have a defined time type
  */
case class TimeTypeDomain(types: Seq[TimeType], typeIsRequired: Boolean) extends Domain[FeatureRDD] {
  override def validate(param: InputParam[FeatureRDD], value: FeatureRDD, allArgs: Map[InputParam[_], Option[Any]]): Try[FeatureRDD] =
    (value.featureSchema.timeType, typeIsRequired) match {
      case (Some(t), _) if !types.contains(t) => INVALID_DATASET_TIME_TYPE(param.name, types, t).asFailure
      case (None, true) => TIME_REQUIRED(param.description.displayName).asFailure
      case _ => Success(value)
    }
}
object TimeTypeDomain {
  /**
   * Accepts instant and interval, so it only rejects datasets without a time type.
   */
  val anyTimeRequired = TimeTypeDomain(Seq(TimeType.Instant, TimeType.Interval), true)
}

/**
  * Only allow values from a coded value list.
  * @param values Allowable values
  * @tparam T Type
  */
case class CodedValueListDomain[T](values: Seq[T]) extends Domain[T] {
  override def validate(param: InputParam[T], value: T, allArgs: Map[InputParam[_], Option[Any]]): Try[T] = {
    // Membership uses equality. On failure the allowed values are joined with commas, e.g. Seq(1,
    // 2) gives "1,2".
    if (values.contains(value)) {
      Success(value)
    } else {
      DOMAIN_VALUE_NOT_IN_LIST(param.name, value.toString, values.mkString(",")).asFailure
    }
  }
}

/**
  * Ensures that the distance is a linear distance.
  */
case object LinearDistanceDomain extends Domain[Distance] {
  override def validate(param: InputParam[Distance], value: Distance, allArgs: Map[InputParam[_], Option[Any]]): Try[Distance] = {
    if (!value.isLinear) {
      INVALID_DISTANCE_INTERVAL.asFailure
    } else {
      Success(value)
    }
  }
}

/**
  * Ensures that the bin size is a positive linear distance.
  */
case object BinSizeDomain extends Domain[Distance] {
  override def validate(param: InputParam[Distance], value: Distance, allArgs: Map[InputParam[_], Option[Any]]): Try[Distance] = {
    // Linearity is checked first, so a non-linear negative distance reports the interval error,
    // not the size error.
    if (!value.isLinear) {
      INVALID_DISTANCE_INTERVAL.asFailure
    } else if (value.distance <= 0) {
      BIN_SIZE_LTE_ZERO.asFailure
    } else {
      Success(value)
    }
  }
}

/**
  * Ensures that the search distance is positive number of linear units.
  * @param paramName Parameter name to include in the error message when validation fails
  */
case class SearchDistanceDomain(paramName: String) extends Domain[Distance] {
  override def validate(param: InputParam[Distance], value: Distance, allArgs: Map[InputParam[_], Option[Any]]): Try[Distance] = {
    if (!value.isLinear) {
      INVALID_DISTANCE_INTERVAL.asFailure
    } else if (value.distance <= 0) {
      SEARCH_DISTANCE_NOT_POSITIVE(paramName).asFailure
    } else {
      Success(value)
    }
  }
}

/**
  * Ensures that each summary stat references an existing field in the dataset.
  * @param input Input parameter that holds the FeatureRDD
  */
case class SummaryStatsFieldDomain(input: InputParam[FeatureRDD]) extends Domain[Seq[SummaryStatistic]] {
  override def validate(param: InputParam[Seq[SummaryStatistic]], value: Seq[SummaryStatistic], allArgs: Map[InputParam[_], Option[Any]]): Try[Seq[SummaryStatistic]] = {
    val missingStatisticFields = allArgs.get(input) match {
      // The type pattern is checked at runtime. If the input is absent, None or not a FeatureRDD,
      // nothing is checked and the value passes.
      case Some(Some(input: FeatureRDD)) => getMissingStatisticFields(input.featureSchema)(value)
      case _ => Nil
    }
    if (missingStatisticFields.nonEmpty) {
      FIELDS_NOT_IN_DATASET(missingStatisticFields).asFailure
    } else {
      Success(value)
    }
  }
}

/**
  * Ensures that fields exist in the input dataset.
  * @param input Input parameter that holds the FeatureRDD
  */
case class StringAsFieldDomain(input: InputParam[FeatureRDD]) extends Domain[Seq[String]] {
  override def validate(param: InputParam[Seq[String]], value: Seq[String], allArgs: Map[InputParam[_], Option[Any]]): Try[Seq[String]] = {
    val missingFields = allArgs.get(input) match {
      // As with summary stats, an absent or undefined input dataset skips the field check and
      // yields Success.
      case Some(Some(input: FeatureRDD)) => getMissingFields(input.featureSchema, value)
      case _ => Nil
    }
    if (missingFields.nonEmpty) {
      FIELDS_NOT_IN_DATASET(missingFields).asFailure
    } else {
      Success(value)
    }
  }
}

/**
  * Ensures that a value was assigned to LayerOutput#defaultLayerName.
  */
object MarkAsAdditionalOutput extends Domain[LayerOutput] {
  override def validate(param: InputParam[LayerOutput], value: LayerOutput, allArgs: Map[InputParam[_], Option[Any]]): Try[LayerOutput] =
    if (value.defaultLayerName.isDefined) {
      Success(value)
    } else {
      Failure(new IllegalStateException("Additional output layers must define a default layer name"))
    }
}
