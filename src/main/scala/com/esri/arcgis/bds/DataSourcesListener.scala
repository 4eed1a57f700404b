package com.esri.arcgis.bds

/**
 * Told when a data source is created or deleted.
 */
trait DataSourcesListener {
  def onCreation(dataSourceName: String): Unit

  def onDeletion(dataSourceName: String): Unit
}
