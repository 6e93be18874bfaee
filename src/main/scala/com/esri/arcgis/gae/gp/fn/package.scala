package com.esri.arcgis.gae.gp

import com.esri.arcgis.gae.gp.adapt.param._
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.st.geometry.{Distance, GeometryType}
import com.esri.arcgis.st.stats.SummaryStatistic
import com.esri.arcgis.st.time.TimeType

/**
 * Everything here is implicit, so importing this package brings the converters and the extension
 * methods below into scope wherever parameters are declared.
 */
package object fn {

  // Converters between parameter values and their GP value types
  implicit lazy val distanceConverter = new DistanceConverter
  /**
   * Lazy, so each converter is built only once, on first use, and is then shared by every
   * parameter that resolves it implicitly.
   */
  implicit lazy val durationConverter = new DurationConverter
  implicit lazy val instantConverter = new InstantConverter
  implicit lazy val booleanConverter = new BooleanConverter
  implicit lazy val stringConverter = new StringConverter
  implicit lazy val stringArrayConverter = new StringArrayConverter
  implicit lazy val doubleConverter = new DoubleConverter
  implicit lazy val intConverter = new IntConverter
  implicit lazy val srefConverter = new SpatialReferenceConverter
  implicit lazy val summaryStatsConverter = new SummaryStatisticsConverter

  // Additional converters
  implicit lazy val timeCycleInputConverter = new TimeCycleConverter
  implicit lazy val fileConverter = new FileConverter
  implicit lazy val envelopeConverter = new EnvelopeConverter

  // RDD converters.
  implicit lazy val inputFeatureRDDConverter = new FeatureRDDInputConverter
  /**
   * Single and multiple FeatureRDD inputs have separate converters, and implicit search picks one
   * by the parameter's declared type.
   */
  implicit lazy val multiInputFeatureRDDConverter = new MultiFeatureRDDInputConverter
  implicit lazy val outputFeatureRDDConverter = new FeatureRDDOutputConverter
  implicit lazy val layerOutputConverter = new LayerOutputConverter
  implicit lazy val inputRichFeatureRDDConverter = new RichFeatureRDDInputConverter

  /**
    * InputParam extensions for FeatureRDD
    */
  implicit class ParamFeatureRDDImplicits(param: InputParam[FeatureRDD]) {

    /**
      * Restricts the geometry types for the FeatureRDD
      * @param geometryTypes Geometry types
      */
    def domainGeometryTypes(geometryTypes: GeometryType*): InputParam[FeatureRDD] =
      // typeIsRequired = true means the input must carry one of the listed geometry types; having
      // no geometry type at all does not pass.
      param.withDomain(GeometryTypeDomain(geometryTypes, typeIsRequired = true))

    /**
      * Conditionally restricts the geometry types for the FeatureRDD
      * @param ifDefined Condition parameter
      * @param geometryTypes Geometry types
      */
    def domainGeometryTypesIfDefined(ifDefined: InputParam[_], geometryTypes: GeometryType*): InputParam[FeatureRDD] =
      // Same rule as domainGeometryTypes, wrapped by ifDefined so that the restriction is tied to
      // the condition parameter.
      param.withDomain(GeometryTypeDomain(geometryTypes, typeIsRequired = true).ifDefined(ifDefined))

    /**
      * Restricts the geometry types for the FeatureRDD without requiring a geometry type
      * @param geometryTypes Geometry types
      */
    def domainGeometryTypesOrNone(geometryTypes: GeometryType*): InputParam[FeatureRDD] =
      // typeIsRequired = false also accepts an input with no geometry type; only a present type
      // must be in the list.
      param.withDomain(GeometryTypeDomain(geometryTypes, typeIsRequired = false))

    /**
      * Restricts the FeatureRDD to have any geometry type present
      */
    def domainAnyGeometryRequired: InputParam[FeatureRDD] =
      param.withDomain(GeometryTypeDomain.anyGeometryRequired)

    /**
      * Conditionally restricts the FeatureRDD to have any geometry type present
      * @param ifDefined Condition parameter
      */
    def domainAnyGeometryRequiredIfDefined(ifDefined: InputParam[_]): InputParam[FeatureRDD] =
      param.withDomain(GeometryTypeDomain.anyGeometryRequired.ifDefined(ifDefined))

    /**
      * Restricts the time types for the FeatureRDD
      * @param timeTypes Time types
      */
    def domainTimeTypes(timeTypes: TimeType*): InputParam[FeatureRDD] =
      param.withDomain(TimeTypeDomain(timeTypes, typeIsRequired = true))

    /**
      * Restricts the time types for the FeatureRDD without requiring a time type
      * @param timeTypes Time types
      */
    def domainTimeTypesOrNone(timeTypes: TimeType*): InputParam[FeatureRDD] =
      // Same required versus optional split as domainTimeTypes, applied to time types.
      param.withDomain(TimeTypeDomain(timeTypes, typeIsRequired = false))

    /**
      * Conditionally restricts the time types for the FeatureRDD
      * @param ifDefined Condition parameter
      * @param timeTypes Time types
      */
    def domainTimeTypesIfDefined(ifDefined: InputParam[_], timeTypes: TimeType*): InputParam[FeatureRDD] =
      param.withDomain(TimeTypeDomain(timeTypes, typeIsRequired = true).ifDefined(ifDefined))

    /**
      * Restricts the FeatureRDD to have any time type present
      */
    def domainAnyTimeRequired: InputParam[FeatureRDD] =
      param.withDomain(TimeTypeDomain.anyTimeRequired)

    /**
      * Conditionally restricts the FeatureRDD to have any time type present
      * @param ifDefined Condition parameter
      */
    def domainAnyTimeRequiredIfDefined(ifDefined: InputParam[_]): InputParam[FeatureRDD] =
      param.withDomain(TimeTypeDomain.anyTimeRequired.ifDefined(ifDefined))
  }

  /**
    * InputParam extensions for Distance
    */
  implicit class ParamDistanceImplicits(param: InputParam[Distance]) {

    /**
      * Restricts the distance to be linear
      */
    def domainLinearDistanceOnly: InputParam[Distance] =
      param.withDomain(LinearDistanceDomain)

    /**
      * Adds bin size validation
      */
    def domainBinSize: InputParam[Distance] = param.withDomain(BinSizeDomain)

    /**
      * Adds additional validation for search distance
      * @param paramName Name of the related parameter
      */
    def domainSearchDistance(paramName: String): InputParam[Distance] =
      param.withDomain(SearchDistanceDomain(paramName))
  }

  /**
    * InputParam extensions for Seq[SummaryStatistic]
    */
  implicit class ParamSummaryStatisticsImplicits(param: InputParam[Seq[SummaryStatistic]]) {

    /**
      * Validates summary stat fields exist in input schema
      * @param input Input parameter
      */
    def domainFieldsExistInInput(input: InputParam[FeatureRDD]): InputParam[Seq[SummaryStatistic]] =
      // This and the Seq[String] overload share a name, and the static element type of the
      // parameter decides which one applies.
      param.withDomain(SummaryStatsFieldDomain(input))
  }

  /**
    * InputParam extensions for Seq[String]
    */
  implicit class ParamStringSeqImplicits(param: InputParam[Seq[String]]) {

    /**
      * Validates field exists in input schema
      * @param input Input parameter
      */
    def domainFieldsExistInInput(input: InputParam[FeatureRDD]): InputParam[Seq[String]] =
      param.withDomain(StringAsFieldDomain(input))
  }

  /**
    * InputParam extensions for generic types
    */
  implicit class ParamGenericImplicits[T](param: InputParam[T]) {

    /**
      * Adds convenience to convert a list of values as a choice list
      * @param list Accepted list of values
      */
    def withChoiceList(list: Seq[T]): InputParam[T] =
      // Generic over T, so every InputParam gets this method, and the choices must be of the
      // parameter's own value type.
      param.withDomain(CodedValueListDomain(list))
  }

  /**
    * OutputParam extensions for LayerOutput
    */
  implicit class ParamLayerOutputImplicits(param: OutputParam[LayerOutput]) {

    /**
      * Marks the layer as an additional output
      */
    def asAdditionalLayer: OutputParam[LayerOutput] =
      // The domain serves only as a marker on the output parameter and carries no values.
      param.withDomain(MarkAsAdditionalOutput)
  }

}
