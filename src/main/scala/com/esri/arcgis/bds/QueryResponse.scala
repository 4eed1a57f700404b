/*
 * Holds query results for one data source layer: total count, returned hits and optional JSON
 * aggregations, with companion helpers for building success and failure instances.
 */
package com.esri.arcgis.bds

import org.json4s.JValue

import scala.beans.BeanProperty

case class QueryResponse(@BeanProperty dataSourceName: String,
                         @BeanProperty dataSourceLayerName: String,
                         @BeanProperty hasFailed: Boolean = false,
                         @BeanProperty failureMessage: String = null,
                         @BeanProperty totalCount: Long = 0,
                         @BeanProperty hits: Array[QueryResponseItem] = Array.empty,
                         @BeanProperty aggregations: Option[JValue] = None) extends Response

object QueryResponse {

  /**
   * Leaves hasFailed false and failureMessage null; totalCount is taken as given and is not
   * derived from hits.length.
   */
  def success(dataSourceName: String, dataSourceLayerName: String, totalCount: Long, hits: Array[QueryResponseItem],
              aggregations: Option[JValue] = None): QueryResponse = {
    QueryResponse(dataSourceName, dataSourceLayerName, totalCount = totalCount, hits = hits, aggregations = aggregations)
  }

  /**
   * Sets hasFailed true and leaves totalCount 0, hits empty and aggregations None.
   */
  def failed(dataSourceName: String, dataSourceLayerName: String, failureMessage: String): QueryResponse = {
    QueryResponse(dataSourceName, dataSourceLayerName, hasFailed = true, failureMessage = failureMessage)
  }
}
