package com.esri.arcgis.bds.utility.scroll

import com.esri.arcgis.bds.QueryResponseItem

/** Listener for a <code>DataSourceScroller</code>.
  *
  */
trait DataSourceReader {

  /** Called when query is complete.
    *
    * @param total Total number of read entries
    */
  def onResponse(total: Long): Unit

  /** Called when a query fails.
    *
    * @param error Error
    */
  def onFailure(error: Throwable): Unit

  /** Called on successful query of items.
    *
    * @param docs Array of response items
    */
  def read(docs: Array[QueryResponseItem]): Unit
}
