/*
 * Registers a fixed list of GeoAnalytics geoprocessing functions behind IGPFunctionFactory, so
 * callers can look them up by name or enumerate them. Each function object is wrapped in
 * GPToGAFunctionAdapter bound to proxyThis. Every lookup searches that same lazily built list.
 * Failed lookups print a stack trace and rethrow.
 */
package com.esri.arcgis.gae.gp

import java.util.UUID

import com.esri.arcgis.gae.gp.fn._
import com.esri.arcgis.gae.gp.util._
import com.esri.arcgis.geodatabase.{IEnumGPName, IGPName}
import com.esri.arcgis.geoprocessing.{EnumGPEnvironment, EnumGPName, IEnumGPEnvironment, IGPFunction, IGPFunctionFactory}
import com.esri.arcgis.system.{IUID, UID}

class GeoAnalyticsFunctionFactoryImpl(proxyThis: IGPFunctionFactory) extends IGPFunctionFactory {

  // Runs each time a factory is constructed, before the function list is first read.
  EnvironmentInitializer.initializeEnvironment()

  /**
   * Built on first access and then reused, so repeated lookups return the same adapter instances.
   */
  lazy val functions = Seq[GAFunction](
    FnAggregatePoints,
    FnDescribeDataset,
    FnFeatureJoin,
    FnCreateBuffers,
    FnCalculateDensity,
    FnFindPointClusters,
    FnReconstructTracks,
    FnCreateSpaceTimeCube,
    FnCopyToDataStore,
    FnSummarizeAttributes,
    FnSummarizeWithin,
    FnFindSimilarLocations,
    FnFindHotSpots,
    FnCalculateField,
    FnDetectIncidents,
    FnGeocodeLocations,
    FnOverlayLayers,
    FnBuildMultiVariableGrid,
    FnAppendData
  ).map(GPToGAFunctionAdapter(proxyThis, _))

  // IGPFunctionFactory Implementation

  override def getName(): String = "GeoAnalyticsTools"

  override def getAlias(): String = "GeoAnalytics Tools"

  /**
   * Name-based UUID from the proxy class name, so the same class yields the same braced CLSID on
   * every call.
   */
  override def getCLSID(): IUID = {
    val uid = new UID
    uid.setValue(s"{${UUID.nameUUIDFromBytes(proxyThis.getClass.getName.getBytes)}}")
    uid
  }

  /**
   * Exact, case-sensitive match; with duplicate names the first in list order wins, and an unknown
   * name raises a RuntimeException that is printed and rethrown.
   */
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
   * Empty sequence, so no function environments are reported.
   */
  override def getFunctionEnvironments(): IEnumGPEnvironment = Seq().toAoArray(new EnumGPEnvironment)

}
