package com.esri.arcgis.bds

/**
 * The outcome of a request on a data source.
 */
trait Response {
  def dataSourceName: String

  def dataSourceLayerName: String

  def hasFailed(): Boolean

  def failureMessage: String
}
