// Stand-in for the host's GP parameter and GP utilities (com.esri.arcgis.geoprocessing).
package com.esri.arcgis.geoprocessing

import com.esri.arcgis.datasourcesGDB.SdeWorkspaceFactory
import com.esri.arcgis.geodatabase.{IFeatureClass, IGPDataType, IGPDomain, IGPValue, Workspace}

/** The parameter direction codes. */
object esriGPParameterDirection {
  final val esriGPParameterDirectionInput = 0
  final val esriGPParameterDirectionOutput = 1
}

/** The parameter type codes. */
object esriGPParameterType {
  final val esriGPParameterTypeRequired = 0
  final val esriGPParameterTypeOptional = 1
  final val esriGPParameterTypeDerived = 2
}

/** A parameter of a GP tool. */
trait IGPParameter {
  def getName(): String

  def getDisplayName(): String

  /** An [[esriGPParameterDirection]] code. */
  def getDirection(): Int

  /** An [[esriGPParameterType]] code. */
  def getParameterType(): Int

  def getDataType(): IGPDataType

  /** The domain, or null. */
  def getDomain(): IGPDomain

  /** The value object given to the parameter (the same object, not a copy). */
  def getValue(): IGPValue
}

/** A GP parameter bean; the value, data type and domain are kept by reference. */
class GPParameter extends IGPParameter {
  private var name: String = _
  private var displayName: String = _
  private var direction: Int = esriGPParameterDirection.esriGPParameterDirectionInput
  private var parameterType: Int = esriGPParameterType.esriGPParameterTypeRequired
  private var dataType: IGPDataType = _
  private var domain: IGPDomain = _
  private var value: IGPValue = _

  override def getName(): String = name

  def setName(name: String): Unit = this.name = name

  override def getDisplayName(): String = displayName

  def setDisplayName(displayName: String): Unit = this.displayName = displayName

  override def getDirection(): Int = direction

  def setDirection(direction: Int): Unit = this.direction = direction

  override def getParameterType(): Int = parameterType

  def setParameterType(parameterType: Int): Unit = this.parameterType = parameterType

  def setCategory(category: String): Unit = ()

  override def getDataType(): IGPDataType = dataType

  def setDataTypeByRef(dataType: IGPDataType): Unit = this.dataType = dataType

  override def getDomain(): IGPDomain = domain

  def setDomainByRef(domain: IGPDomain): Unit = this.domain = domain

  override def getValue(): IGPValue = value

  def setValueByRef(value: IGPValue): Unit = this.value = value
}

/** GP helper calls. */
trait IGPUtilities2 {
  /** The value of a parameter (a multivalue parameter gives its [[GPMultiValue]]), or the value itself. */
  def unpackGPValue(parameterOrValue: AnyRef): IGPValue
}

/** GP helper calls. */
class GPUtilities extends IGPUtilities2 {
  override def unpackGPValue(parameterOrValue: AnyRef): IGPValue = parameterOrValue match {
    case p: IGPParameter => p.getValue()
    case v: IGPValue => v
    case other => throw new IllegalArgumentException(s"not a GP parameter or value: $other")
  }

  /**
   * Opens the feature class at a catalog path: an enterprise geodatabase connection string, a slash
   * or backslash, and the dataset name.
   */
  def openFeatureClassFromString(catalogPath: String): IFeatureClass = {
    val at = math.max(catalogPath.lastIndexOf('/'), catalogPath.lastIndexOf('\\'))
    val (connection, dataset) = (catalogPath.substring(0, math.max(at, 0)), catalogPath.substring(at + 1))
    if (at <= 0 || dataset.isEmpty || !connection.toUpperCase.contains("URL="))
      throw new UnsupportedOperationException(s"Catalog path '$catalogPath' is not supported")
    new Workspace(new SdeWorkspaceFactory().openFromString(connection, 0)).openFeatureClass(dataset)
  }
}
