// Stand-in for the host's field and geometry definitions (com.esri.arcgis.geodatabase).
package com.esri.arcgis.geodatabase

import com.esri.arcgis.geometry.ISpatialReference

import scala.collection.mutable.ArrayBuffer

/** The field type codes. */
object esriFieldType {
  final val esriFieldTypeSmallInteger = 0
  final val esriFieldTypeInteger = 1
  final val esriFieldTypeSingle = 2
  final val esriFieldTypeDouble = 3
  final val esriFieldTypeString = 4
  final val esriFieldTypeDate = 5
  final val esriFieldTypeOID = 6
  final val esriFieldTypeGeometry = 7
  final val esriFieldTypeBlob = 8
  final val esriFieldTypeRaster = 9
  final val esriFieldTypeGUID = 10
  final val esriFieldTypeGlobalID = 11
  final val esriFieldTypeXML = 12
}

/** The geometry type and spatial reference of a geometry field. */
trait IGeometryDef {
  /** An esriGeometryType code. */
  def getGeometryType(): Int

  def getSpatialReference(): ISpatialReference
}

/** A field of a table or record set. */
trait IField {
  def getName(): String

  /** An [[esriFieldType]] code. */
  def getType(): Int

  def getLength(): Int

  def isNullable(): Boolean

  /** The geometry definition of a geometry field, else null. */
  def getGeometryDef(): IGeometryDef
}

/** The ordered fields of a table or record set. */
trait IFields {
  def getFieldCount(): Int

  def getField(index: Int): IField

  /** The index of the field with the name (ignoring case), or -1. */
  def findField(name: String): Int
}

/** A geometry definition bean. */
class GeometryDef extends IGeometryDef {
  private var geometryType: Int = 0
  private var spatialReference: ISpatialReference = _

  override def getGeometryType(): Int = geometryType

  override def getSpatialReference(): ISpatialReference = spatialReference

  def setGeometryType(geometryType: Int): Unit = this.geometryType = geometryType

  def setSpatialReferenceByRef(spatialReference: ISpatialReference): Unit = this.spatialReference = spatialReference
}

/** A field bean; nullable unless set otherwise. */
class Field extends IField {
  private var name: String = _
  private var fieldType: Int = esriFieldType.esriFieldTypeString
  private var length: Int = 0
  private var nullable: Boolean = true
  private var geometryDef: IGeometryDef = _

  override def getName(): String = name

  override def getType(): Int = fieldType

  override def getLength(): Int = length

  override def isNullable(): Boolean = nullable

  override def getGeometryDef(): IGeometryDef = geometryDef

  def setName(name: String): Unit = this.name = name

  def setType(fieldType: Int): Unit = this.fieldType = fieldType

  def setLength(length: Int): Unit = this.length = length

  def setIsNullable(nullable: Boolean): Unit = this.nullable = nullable

  def setGeometryDefByRef(geometryDef: IGeometryDef): Unit = this.geometryDef = geometryDef
}

/** A list of fields in the order they were added. */
class Fields extends IFields {
  private val fields = ArrayBuffer[IField]()

  def addField(field: IField): Unit = fields += field

  override def getFieldCount(): Int = fields.length

  override def getField(index: Int): IField = fields(index)

  override def findField(name: String): Int = fields.indexWhere(_.getName.equalsIgnoreCase(name))
}
