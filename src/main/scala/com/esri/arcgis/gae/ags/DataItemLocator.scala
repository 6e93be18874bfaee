package com.esri.arcgis.gae.ags

/**
 * Sealed, so the two case classes below are the only locators, and matches over them are
 * exhaustive.
 */
sealed trait DataItemLocator {
  /**
   * @return Data store item locator string
   */
  def locatorString: String

  /**
   * @return Debug string
   */
  override def toString(): String = s"DataItemLocator($locatorString)"
}

object DataItemLocator {
  /**
   * Returns a locator that will locate data store items by ID.
   * @param id Data store item ID
   * @return ID locator
   */
  def id(id: String) = DataItemIdLocator(id)

  /**
   * Returns a locator that will locate data store items by path.
   * @param path Data store item path
   * @return Path locator
   */
  def path(path: String) = DataItemPathLocator(path)
}

/**
 * Locates a data item by its ID.
 * @param id Data store item ID
 */
case class DataItemIdLocator(id: String) extends DataItemLocator {
  /**
   * The ID is inserted unescaped, so an ID of abc gives "id=abc".
   */
  val locatorString = s"id=$id"
}

/**
 * Locates an item by its path.
 * @param path Data store item path
 */
case class DataItemPathLocator(path: String) extends DataItemLocator {
  val locatorString = s"path=$path"
}
