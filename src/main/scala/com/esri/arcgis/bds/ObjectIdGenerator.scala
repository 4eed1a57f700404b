package com.esri.arcgis.bds

/**
 * Hands out the object ids of a data source's new records.
 */
trait ObjectIdGenerator {
  @throws(classOf[ObjectIdException])
  def getObjectId(): Long
}
