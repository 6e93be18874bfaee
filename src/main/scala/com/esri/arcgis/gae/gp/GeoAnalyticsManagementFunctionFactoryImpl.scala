/*
 * Exposes the two management functions, manifest generation and data store validation, through
 * IGPFunctionFactory, with the same lookup and error handling as the main tools factory. Each is
 * wrapped in GPToGAFunctionAdapter bound to proxyThis inside a lazy list, and name lookups search
 * that list in order.
 */
package com.esri.arcgis.gae.gp

import java.util.UUID

import com.esri.arcgis.gae.gp.fn.{FnGenerateManifest, FnValidateDataStore, GAFunction}
import com.esri.arcgis.gae.gp.util._
import com.esri.arcgis.geodatabase.{IEnumGPName, IGPName}
import com.esri.arcgis.geoprocessing.{EnumGPEnvironment, EnumGPName, IEnumGPEnvironment, IGPFunction, IGPFunctionFactory}
import com.esri.arcgis.system.{IUID, UID}

class GeoAnalyticsManagementFunctionFactoryImpl(proxyThis: IGPFunctionFactory) extends IGPFunctionFactory {

  EnvironmentInitializer.initializeEnvironment()

  lazy val functions = Seq[GAFunction](
    FnGenerateManifest,
    FnValidateDataStore
  ).map(GPToGAFunctionAdapter(proxyThis, _))

  // IGPFunctionFactory Implementation

  override def getName(): String = "GeoAnalyticsManagement"

  override def getAlias(): String = "GeoAnalytics Management"

  override def getCLSID(): IUID = {
    val uid = new UID
    // Derived only from the proxy class name, so it stays stable across calls but differs from the
    // main factory's CLSID whenever the proxy classes differ.
    uid.setValue(s"{${UUID.nameUUIDFromBytes(proxyThis.getClass.getName.getBytes)}}")
    uid
  }

  override def getFunction(name: String): IGPFunction = {
    try {
      println("getFunction(" + name + ")")
      functions.find { fn =>
        fn.getName == name
      }.getOrElse {
        sys.error(s"Could not find function named $name")
      }
    } catch {
      case t: Throwable =>
        t.printStackTrace()
        throw t
    }
  }

  override def getFunctionName(name: String): IGPName = {
    try {
      println("getFunctionName(" + name + ")")
      functions.find { fn =>
        fn.getName == name
      }.map(_.getFullName.asInstanceOf[IGPName]).getOrElse {
        sys.error(s"Could not find function named $name")
      }
    } catch {
      case t: Throwable =>
        t.printStackTrace()
        throw t
    }
  }

  override def getFunctionNames(): IEnumGPName = {
    try {
      println("getFunctionNames")
      functions.map(_.getFullName.asInstanceOf[IGPName]).toAoArray(new EnumGPName)
    } catch {
      case t: Throwable =>
        t.printStackTrace()
        throw t
    }
  }

  /**
   * Empty sequence, so this factory reports no function environments.
   */
  override def getFunctionEnvironments(): IEnumGPEnvironment = Seq().toAoArray(new EnumGPEnvironment)

}
