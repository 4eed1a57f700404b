/*
 * Carries per-document results of a bulk operation on one data source layer; failure fields
 * default to false and null when not given.
 */
package com.esri.arcgis.bds

import scala.beans.BeanProperty

case class BulkResponse(@BeanProperty dataSourceName: String,
                        @BeanProperty dataSourceLayerName: String,
                        @BeanProperty hasFailed: Boolean = false,
                        @BeanProperty failureMessage: String = null,
                        @BeanProperty items: Array[BulkResponseItem] = Array.empty) extends Response
