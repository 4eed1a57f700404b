/*
 * Reports the outcome of adding fields to one data source layer, with one item per field; the
 * companion builds the case where every field succeeded.
 */
package com.esri.arcgis.bds

import scala.beans.BeanProperty

case class AddFieldsResponse(@BeanProperty dataSourceName: String,
                             @BeanProperty dataSourceLayerName: String,
                             @BeanProperty hasFailed: Boolean = false,
                             @BeanProperty failureMessage: String = null,
                             @BeanProperty fieldItems: Array[FieldResponseItem] = Array.empty) extends Response

object AddFieldsResponse {

  /**
   * Wraps each field, in input order, in an item with default success flags, and leaves the
   * response's own hasFailed false and failureMessage null.
   */
  def success(dataSourceName: String, dataSourceLayerName: String, fields: Array[BDSField]): AddFieldsResponse = {
    val fieldItems = fields map { field => FieldResponseItem(field = field) }
    AddFieldsResponse(dataSourceName, dataSourceLayerName, fieldItems = fieldItems)
  }
}
