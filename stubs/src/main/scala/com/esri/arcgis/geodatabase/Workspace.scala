// Stand-in for the host's workspaces, datasets, tables and feature classes (com.esri.arcgis.geodatabase).
package com.esri.arcgis.geodatabase

import com.esri.arcgis.geometry.{IEnvelope, ISpatialReference}
import com.esri.arcgis.interop.AutomationException
import com.esri.arcgis.system.IUID

import scala.reflect.ClassTag

/** The dataset type codes. */
object esriDatasetType {
  final val esriDTFeatureClass = 5
  final val esriDTTable = 10
}

/** The feature type codes. */
object esriFeatureType {
  final val esriFTSimple = 1
}

/** A workspace (a database). */
trait IWorkspace

/** A workspace that can tell whether a dataset name is taken. */
trait IWorkspace2 extends IWorkspace {
  /** Whether a dataset of the [[esriDatasetType]] has the name. */
  def isNameExists(datasetType: Int, name: String): Boolean
}

/** Opens workspaces. */
trait IWorkspaceFactory {
  def openFromString(connectionString: String, hWnd: Int): IWorkspace
}

/** A workspace holding tables and feature classes; open* throw when the name is absent. */
trait IFeatureWorkspace {
  def createFeatureClass(name: String, fields: IFields, clsid: IUID, extClsid: IUID, featureType: Int,
                         shapeFieldName: String, configKeyword: String): IFeatureClass

  def createTable(name: String, fields: IFields, clsid: IUID, extClsid: IUID, configKeyword: String): ITable

  def openFeatureClass(name: String): IFeatureClass

  def openTable(name: String): ITable
}

/** A named dataset of a workspace. */
trait IDataset {
  /** The qualified name. */
  def getName(): String

  /** An [[esriDatasetType]] code. */
  def getType(): Int

  def delete(): Unit
}

/** A dataset with an extent and spatial reference. */
trait IGeoDataset {
  def getExtent(): IEnvelope

  def getSpatialReference(): ISpatialReference
}

/** A table or feature class, seen by its fields. */
trait IClass {
  def getFields(): IFields

  /** The index of the field, or -1. */
  def findField(name: String): Int

  def getOIDFieldName(): String
}

/** A row of a feature class. */
trait IFeature extends IRow

/** Reads features one by one; nextFeature() gives null at the end. */
trait IFeatureCursor {
  def nextFeature(): IFeature
}

object IFeatureCursor {
  /** A cursor over rows held in memory, each a value per field. */
  def over(rows: Seq[Seq[AnyRef]]): IFeatureCursor = new IFeatureCursor {
    private val iterator = rows.iterator

    override def nextFeature(): IFeature =
      if (iterator.hasNext) {
        val values = iterator.next()
        new IFeature {
          override def getValue(index: Int): AnyRef = values(index)
        }
      } else null
  }
}

/** A table. */
trait ITable extends IClass

/** A table with a geometry field. */
trait IFeatureClass extends IClass {
  /** An esriGeometryType code. */
  def getShapeType(): Int

  def getShapeFieldName(): String

  /** The area field, or null. */
  def getAreaField(): IField

  /** The length field, or null. */
  def getLengthField(): IField

  /** The features passing the filter (null: all). */
  def search(filter: IQueryFilter, recycling: Boolean): IFeatureCursor
}

/** A view of a host object; calls go to the innermost object it views. */
private[geodatabase] abstract class HostObjectView(obj: AnyRef) {
  private[geodatabase] def viewed: AnyRef = obj match {
    case view: HostObjectView => view.viewed
    case other => other
  }

  protected def as[T](implicit tag: ClassTag[T]): T = viewed match {
    case t: T => t
    case other => throw new AutomationException(s"$other does not implement ${tag.runtimeClass.getSimpleName}")
  }
}

/** Opens workspaces through the factory it views (e.g. an SdeWorkspaceFactory). */
class WorkspaceFactory(obj: AnyRef) extends HostObjectView(obj) with IWorkspaceFactory {
  override def openFromString(connectionString: String, hWnd: Int): IWorkspace =
    as[IWorkspaceFactory].openFromString(connectionString, hWnd)
}

/** A workspace, viewing one opened by a factory. */
class Workspace(obj: AnyRef) extends IFeatureWorkspaceProxy(obj) with IWorkspace2 {
  override def isNameExists(datasetType: Int, name: String): Boolean = as[IWorkspace2].isNameExists(datasetType, name)
}

/** Views a workspace as an [[IFeatureWorkspace]]. */
class IFeatureWorkspaceProxy(obj: AnyRef) extends HostObjectView(obj) with IFeatureWorkspace {
  override def createFeatureClass(name: String, fields: IFields, clsid: IUID, extClsid: IUID, featureType: Int,
                                  shapeFieldName: String, configKeyword: String): IFeatureClass =
    as[IFeatureWorkspace].createFeatureClass(name, fields, clsid, extClsid, featureType, shapeFieldName, configKeyword)

  override def createTable(name: String, fields: IFields, clsid: IUID, extClsid: IUID, configKeyword: String): ITable =
    as[IFeatureWorkspace].createTable(name, fields, clsid, extClsid, configKeyword)

  override def openFeatureClass(name: String): IFeatureClass = as[IFeatureWorkspace].openFeatureClass(name)

  override def openTable(name: String): ITable = as[IFeatureWorkspace].openTable(name)
}

/** Views a host object as an [[IDataset]]. */
class IDatasetProxy(obj: AnyRef) extends HostObjectView(obj) with IDataset {
  override def getName(): String = as[IDataset].getName()

  override def getType(): Int = as[IDataset].getType()

  override def delete(): Unit = as[IDataset].delete()
}

/** Views a host object as an [[IClass]]. */
class IClassProxy(obj: AnyRef) extends HostObjectView(obj) with IClass {
  override def getFields(): IFields = as[IClass].getFields()

  override def findField(name: String): Int = as[IClass].findField(name)

  override def getOIDFieldName(): String = as[IClass].getOIDFieldName()
}

/** Views a host object as an [[ITable]]. */
class ITableProxy(obj: AnyRef) extends IClassProxy(obj) with ITable

/** Views a host object as an [[IFeatureClass]]. */
class IFeatureClassProxy(obj: AnyRef) extends IClassProxy(obj) with IFeatureClass {
  override def getShapeType(): Int = as[IFeatureClass].getShapeType()

  override def getShapeFieldName(): String = as[IFeatureClass].getShapeFieldName()

  override def getAreaField(): IField = as[IFeatureClass].getAreaField()

  override def getLengthField(): IField = as[IFeatureClass].getLengthField()

  override def search(filter: IQueryFilter, recycling: Boolean): IFeatureCursor =
    as[IFeatureClass].search(filter, recycling)
}

/** A table, viewing one opened from a workspace. */
class Table(obj: AnyRef) extends ITableProxy(obj) with IDataset {
  override def getName(): String = as[IDataset].getName()

  override def getType(): Int = as[IDataset].getType()

  override def delete(): Unit = as[IDataset].delete()
}

/** A feature class, viewing one opened from a workspace. */
class FeatureClass(obj: AnyRef) extends IFeatureClassProxy(obj) with IDataset with IGeoDataset {
  override def getName(): String = as[IDataset].getName()

  override def getType(): Int = as[IDataset].getType()

  override def delete(): Unit = as[IDataset].delete()

  override def getExtent(): IEnvelope = as[IGeoDataset].getExtent()

  override def getSpatialReference(): ISpatialReference = as[IGeoDataset].getSpatialReference()
}
