// Stand-in for the host's enterprise geodatabase workspaces (com.esri.arcgis.datasourcesGDB).
package com.esri.arcgis.datasourcesGDB

import com.esri.arcgis.geodatabase.{IFeatureClass, IFeatureWorkspace, IFields, ITable, IWorkspace, IWorkspace2, IWorkspaceFactory}
import com.esri.arcgis.system.IUID

/** Opens workspaces on the relational data store's database from a connection string. */
class SdeWorkspaceFactory extends IWorkspaceFactory {
  /** A workspace for the connection string; it connects when it is first used. */
  override def openFromString(connectionString: String, hWnd: Int): IWorkspace = new SdeWorkspace(connectionString)
}

/** A workspace on the database named by a connection string. */
class SdeWorkspace(connectionString: String) extends IWorkspace2 with IFeatureWorkspace {
  def getConnectionString(): String = connectionString

  private def notDone(what: String) = new UnsupportedOperationException(s"not done yet: SdeWorkspace.$what (JDBC)")

  override def isNameExists(datasetType: Int, name: String): Boolean = throw notDone("isNameExists")

  override def createFeatureClass(name: String, fields: IFields, clsid: IUID, extClsid: IUID, featureType: Int,
                                  shapeFieldName: String, configKeyword: String): IFeatureClass =
    throw notDone("createFeatureClass")

  override def createTable(name: String, fields: IFields, clsid: IUID, extClsid: IUID, configKeyword: String): ITable =
    throw notDone("createTable")

  override def openFeatureClass(name: String): IFeatureClass = throw notDone("openFeatureClass")

  override def openTable(name: String): ITable = throw notDone("openTable")
}
