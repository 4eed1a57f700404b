/*
 * The outcome of saving records: success and failure counts, whether any failed and why, and one
 * item per record.
 */
package com.esri.arcgis.bds

import scala.beans.BeanProperty

case class SaveResponse(@BeanProperty successCount: Long,
                        @BeanProperty failureCount: Long,
                        @BeanProperty results: Array[SaveResponseItem] = Array.empty,
                        @BeanProperty hasFailed: Boolean = false,
                        @BeanProperty failureMessage: String = null)

/**
 * Each item keeps its record, so a failure can be traced back to it.
 */
case class SaveResponseItem(@BeanProperty record: Record,
                            @BeanProperty hasFailed: Boolean = false,
                            @BeanProperty failureMessage: String = null)
