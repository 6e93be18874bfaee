// Stand-in for the host's GP function and function factory interfaces (com.esri.arcgis.geoprocessing).
package com.esri.arcgis.geoprocessing

import com.esri.arcgis.geodatabase.{IEnumGPName, IGPMessages, IGPName}
import com.esri.arcgis.system.{IArray, IName, ITrackCancel, IUID}

/** Makes a toolbox's GP functions (tools) known to the host. */
trait IGPFunctionFactory {
  def getName(): String

  def getAlias(): String

  def getCLSID(): IUID

  /** The tool with the name. */
  def getFunction(name: String): IGPFunction

  def getFunctionName(name: String): IGPName

  def getFunctionNames(): IEnumGPName

  def getFunctionEnvironments(): IEnumGPEnvironment
}

/**
 * The host's view of a function factory, handed to the factory's constructor: calls go to the
 * factory attached after construction.
 */
class IGPFunctionFactoryProxy extends IGPFunctionFactory {
  private var factory: IGPFunctionFactory = _

  def attach(factory: IGPFunctionFactory): Unit = this.factory = factory

  private def target: IGPFunctionFactory =
    Option(factory).getOrElse(throw new IllegalStateException("no function factory attached"))

  override def getName(): String = target.getName()

  override def getAlias(): String = target.getAlias()

  override def getCLSID(): IUID = target.getCLSID()

  override def getFunction(name: String): IGPFunction = target.getFunction(name)

  override def getFunctionName(name: String): IGPName = target.getFunctionName(name)

  override def getFunctionNames(): IEnumGPName = target.getFunctionNames()

  override def getFunctionEnvironments(): IEnumGPEnvironment = target.getFunctionEnvironments()
}

/** A GP tool. */
trait IGPFunction {
  def getName(): String

  def getDisplayName(): String

  def getFullName(): IName

  def isLicensed(): Boolean

  def getMetadataFile(): String

  def getRenderer(parameter: IGPParameter): AnyRef

  def getHelpContext(): Int

  def getDialogCLSID(): IUID

  def validate(parameters: IArray, updateValues: Boolean, environmentManager: IGPEnvironmentManager): IGPMessages

  def getHelpFile(): String

  def updateParameters(parameters: IArray, environmentManager: IGPEnvironmentManager): Unit

  /** The tool's parameters ([[IGPParameter]]s), in order. */
  def getParameterInfo(): IArray

  /** Runs the tool on the parameters; it reports through the messages. */
  def execute(parameters: IArray, trackCancel: ITrackCancel, environmentManager: IGPEnvironmentManager,
              messages: IGPMessages): Unit
}

/** A GP tool that can also update its messages after validation. */
trait IGPFunction2 extends IGPFunction {
  def updateMessages(parameters: IArray, environmentManager: IGPEnvironmentManager, messages: IGPMessages): Unit
}

/** An enumeration of GP environments. */
trait IEnumGPEnvironment

/** GP tool names, filled through add, read as an array or an enumeration. */
class EnumGPName extends com.esri.arcgis.system.Array with IEnumGPName {
  private var position = 0

  override def next(): IGPName =
    if (position < getCount()) {
      position += 1
      getElement(position - 1).asInstanceOf[IGPName]
    } else null

  override def reset(): Unit = position = 0
}

/** GP environments, filled through add. */
class EnumGPEnvironment extends com.esri.arcgis.system.Array with IEnumGPEnvironment

/** The name of a GP tool; the host reads only the name. */
class GPFunctionName extends IName with IGPName {
  private var name: String = _

  def setFactoryByRef(factory: IGPFunctionFactory): Unit = ()

  override def getName(): String = name

  def setName(name: String): Unit = this.name = name

  def setDisplayName(displayName: String): Unit = ()

  def setCategory(category: String): Unit = ()

  def setDescription(description: String): Unit = ()

  def setMinimumProduct(minimumProduct: Int): Unit = ()
}
