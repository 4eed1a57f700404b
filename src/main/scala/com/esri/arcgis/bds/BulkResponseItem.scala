/*
 * Describes one document's result within a bulk response: its id, index, operation, version and
 * status code, with error left None unless supplied.
 */
package com.esri.arcgis.bds

import scala.beans.BeanProperty

case class BulkResponseItem(@BeanProperty id: String,
                            @BeanProperty indexName: String,
                            @BeanProperty indexType: String,
                            @BeanProperty operation: String,
                            @BeanProperty version: Long,
                            @BeanProperty status: Int,
                            @BeanProperty error: Option[String] = None)
