package com.esri.arcgis.gae.gp.fn

import com.esri.arcgis.gae.gp.adapt.param.{GPInputValueConverter, GPOutputValueConverter, GPValueConverter}

/**
  * A parameter for a GP function.
  *
  * @tparam T This parameter's type.
  */
sealed trait Param[T] {

  /**
   * Each subclass narrows this to its own converter type: input parameters read raw Java values
   * and output parameters produce them.
   */
  def converter: GPValueConverter[T]

  def description: ParamDescription

  /**
    * The name of this parameter.
    */
  def name: String = description.name

  /**
    * Returns a sequence of GPType corresponding to the data types and domains of this parameter.
    *
    * @return A sequence of GPType.
    */
  def createGPTypes(): Seq[GPType]

}

/**
  * An input parameter.
  *
  * @param description  Information about this parameter.
  * @param converter    A means of converting the raw (Object) value from Java into the parameter's type.
  * @param defaultValue An optional default value.
  * @param domains      A collection of domains that partly define the universe of acceptable values.
  * @tparam T This parameter's type.
  */
case class InputParam[T] private(
                          description: ParamDescription,
                          converter: GPInputValueConverter[T],
                          defaultValue: Option[T],
                          domains: Seq[Domain[T]]
                        ) extends Param[T] {

  /** Indicates whether or not this parameter requires a value. */
  def isRequired: Boolean = description.isRequired

  /**
    * Creates a copy of this input parameter with a default value.
    *
    * @param defaultValue A default value.
    * @return A new InputParam.
    */
  def withDefault(defaultValue: T): InputParam[T] = {
    // Replaces any earlier default rather than combining with it. A null argument becomes
    // Some(null), not None.
    copy(defaultValue = Some(defaultValue))
  }

  /**
    * Creates a copy of this input parameter with an additional domain.
    *
    * @param domain A new domain.
    * @return A new InputParam.
    */
  def withDomain(domain: Domain[T]): InputParam[T] = {
    // Domains are appended in call order and never de-duplicated, so chaining withDomain twice
    // with the same domain passes it to the converter twice.
    copy(domains = domains :+ domain)
  }

  /**
    * Creates a copy of this input parameter and assigns a category.
    *
    * @param category The name of a category.
    * @return A new InputParam.
    */
  def withCategory(category: String): InputParam[T] = {
    // Only the category changes; name, displayName, isRequired and isInput carry over, and a later
    // call overwrites an earlier category.
    val desc = description.copy(category = Some(category))
    copy(description = desc)
  }

  /**
    * Returns a sequence of GPType corresponding to the data types and domains of this parameter.
    *
    * @return A sequence of GPType.
    */
  override def createGPTypes(): Seq[GPType] = {
    // The converter alone decides how the collected domains shape the GP types; this parameter
    // adds nothing of its own.
    converter.createGPTypes(domains)
  }

}

object InputParam {

  /**
    * Creates a new input parameter.
    *
    * @param name        The parameter name.
    * @param displayName The parameter alias.
    * @param required    Flag indicating whether or not the parameter requires a value.
    * @param converter   A means of converting the raw (Object) value from Java into the parameter's type.
    * @tparam T This parameter's type.
    * @return A new InputParam.
    */
  def apply[T](name: String, displayName: String, required: Boolean = false)
              (implicit converter: GPInputValueConverter[T]): InputParam[T] = {
    // isInput is fixed here, so callers cannot build an input description flagged as output.
    val desc = ParamDescription(name, displayName, required, isInput = true)
    // A new parameter starts with no default and no domains; withDefault and withDomain add them.
    new InputParam[T](desc, converter, None, Nil)
  }

}

/**
  * An output parameter.
  *
  * @param description Information about this parameter.
  * @param converter   A means of converting the parameter's value into its raw (Object) value for Java.
  * @param domains     A collection of domains that partly define the universe of acceptable values.
  * @tparam T This parameter's type.
  */
case class OutputParam[T] private(
                           description: ParamDescription,
                           converter: GPOutputValueConverter[T],
                           domains: Seq[Domain[T]]
                         ) extends Param[T] {

  /**
    * Creates a copy of this output parameter with an additional domain.
    *
    * @param domain A new domain.
    * @return A new OutputParam.
    */
  def withDomain(domain: Domain[T]): OutputParam[T] = {
    copy(domains = domains :+ domain)
  }

  /**
    * Creates a copy of this output parameter and assigns a category.
    *
    * @param category The name of a category.
    * @return A new OutputParam.
    */
  def withCategory(category: String): OutputParam[T] = {
    // Same rule as InputParam.withCategory: the previous category is overwritten, the other
    // description fields are kept.
    val desc = description.copy(category = Some(category))
    copy(description = desc)
  }

  /**
    * Returns a sequence of GPType corresponding to the data types and domains of this parameter.
    *
    * @return A sequence of GPType.
    */
  override def createGPTypes(): Seq[GPType] = {
    converter.createGPTypes(domains)
  }

}

object OutputParam {

  /**
    * Creates a new output parameter.
    *
    * @param name        The parameter name.
    * @param displayName The parameter alias.
    * @param required    Flag indicating whether or not the parameter requires a value.
    * @param converter   A means of converting the parameter's value into its raw (Object) value for Java.
    * @tparam T This parameter's type.
    * @return A new OutputParam.
    */
  def apply[T](name: String, displayName: String, required: Boolean = false)
              (implicit converter: GPOutputValueConverter[T]): OutputParam[T] = {
    // isInput is forced to false. The required flag is still recorded even though output
    // parameters carry no default.
    val desc = ParamDescription(name, displayName, required, isInput = false)
    new OutputParam[T](desc, converter, Nil)
  }

}

/**
  * Information about a parameter.
  *
  * @param name        The parameter name.
  * @param displayName The parameter alias.
  * @param isRequired  Flag indicating whether or not the parameter requires a value.
  * @param isInput     Flag indicating whether or not the parameter is an input parameter.
  * @param category    An optional category for the parameter.
  */
case class ParamDescription(
                             name: String,
                             displayName: String,
                             isRequired: Boolean,
                             isInput: Boolean,
                             category: Option[String] = None
                           )
